/*
 * Runs the actual directory searches that the cached accessors delegate to. Every lookup builds a
 * filter if needed, opens a fresh context through getContext using the subclass's setupContext
 * environment and getControls, searches the whole subtree under baseDN, turns each hit into an
 * LDAPUser keyed by its DN, and closes the context. Single-user lookups sit on top of the
 * multi-user search and reject more than one distinct DN.
 */
package com.dorrizo.sil.ldap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements the real LDAP functions that actually perform the query.
 */
public abstract class LDAPUserAccessorBase implements LDAPUserAccessor {
   private static final Log LOG = LogFactory.getLog(LDAPUserAccessorBase.class);

   /**
    * Connection settings are stored exactly as given; subclasses read them in setupContext to fill
    * the JNDI environment.
    */
   protected String ldapURL;
   protected String baseDN;
   protected String user;
   protected String password;
   protected int timeout;
   protected boolean poolable;

   /**
    * Initializes this LDAP accessor.
    * @param ldapURL The actual LDAP URL to be accessed.
    * @param user The user that will access the LDAP.
    * @param password
    * @param baseDN
    * @param timeout LDAP connection timeout.
    */
   public LDAPUserAccessorBase(String ldapURL, String user, String password, String baseDN,
         int timeout, boolean poolable) {
      this.ldapURL = ldapURL;
      this.user = user;
      this.password = password;
      this.baseDN = baseDN;
      this.timeout = timeout;
      this.poolable = poolable;
   }
   
   /* (non-Javadoc)
    * @see com.dorrizo.sil.ldap.LDAPUserAccessor#getUser(java.lang.String)
    */
   @Override
   public LDAPUser getUser(String ldapQuery) throws NamingException, IOException {
      // Runs the filter as given, with no escaping; callers building filters from user input
      // should use the criteria overload instead.
      return getUserFromLDAP(ldapQuery);
   }

   /* (non-Javadoc)
    * @see com.dorrizo.sil.ldap.LDAPUserAccessor#getUsers(java.lang.String)
    */
   @Override
   public Collection<LDAPUser> getUsers(String ldapQuery) throws NamingException, IOException {
      if (LOG.isDebugEnabled())
         LOG.debug(String.format("Searching for users matching %s", ldapQuery));
      // The map is keyed by DN, so the returned collection holds each distinct entry once, in no
      // defined order.
      Map<String,LDAPUser> users = getUsersFromLDAP(ldapQuery);
      if (users == null) {
         LOG.debug("No users found.");
         return null;
      }
      return users.values();
   }

   /* (non-Javadoc)
    * @see com.dorrizo.sil.ldap.LDAPUserAccessor#getUser(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
    */
   @Override
   public LDAPUser getUser(String cn, String dn, String memberOf, String email,
         String objectClass) throws NamingException, IOException {
      if (LOG.isDebugEnabled())
         LOG.debug(String.format(
               "Searching for user with: cn=%s, dn=%s, email=%s, objectclass=%s, member of=%s", cn,
               dn, email, objectClass, memberOf));

      // The criteria are escaped and combined with AND by LDAPQueryUtils before the single-user
      // search runs.
      return getUserFromLDAP(LDAPQueryUtils.createQuery(cn, dn, memberOf, email, objectClass));
   }

   /**
    * The second constructor argument is null, so no connection request controls are sent; search
    * request controls are set later in getContext.
    */
   private InitialLdapContext initLDAPContext() throws NamingException {
      Hashtable<String, String> env = new Hashtable<String, String>();
      setupContext(env);
      return new InitialLdapContext(env, null);
   }

   /**
    * Must setup the basic context i.e.<br/>
    * <br/>
    * <ul>
    * <li><code>Context.INITIAL_CONTEXT_FACTORY</code></li>
    * <li><code>Context.PROVIDER_URL</code></li>
    * <li><code>Context.SECURITY_AUTHENTICATION</code></li>
    * <li><code>Context.SECURITY_PRINCIPAL</code></li>
    * <li><code>Context.SECURITY_CREDENTIALS</code></li>
    * <li><code>Context.REFERRAL</code></li>
    * <li><code>com.sun.jndi.ldap.connect.timeout</code></li>
    * </ul>
    * @param env
    */
   protected abstract void setupContext(Hashtable<String, String> env);

   /**
    * Default is no request controls; subclasses override this to attach controls to every search.
    */
   protected Control[] getControls() throws IOException {
      return new Control[0];
   }

   /**
    * Synchronized so only one context is created at a time; each call still returns a new context
    * that the caller must close.
    */
   private synchronized LdapContext getContext() throws NamingException, IOException {
      InitialLdapContext ctx = initLDAPContext();
      ctx.setRequestControls(getControls());
      return ctx;
   }

   /**
    * More than one distinct DN is an error: the DNs are logged and LDAPAccessorException is
    * thrown, while zero results give null.
    */
   private LDAPUser getUserFromLDAP(String query) throws NamingException, IOException {
      Map<String, LDAPUser> users = getUsersFromLDAP(query);
      if (users.size() > 1) {
         printDuplUsersErrorInfo(users);
         throw new LDAPAccessorException("Duplicate user found.");
      }

      return users.size() == 0 ? null : users.entrySet().iterator().next().getValue();
   }

   /**
    * Builds a DN-to-user map from one subtree search; the context is opened per call and always
    * closed in the finally block.
    */
   private Map<String, LDAPUser> getUsersFromLDAP(String query) throws NamingException,
         IOException {
      LdapContext ctx = null;

      try {
         ctx = getContext();
         SearchControls constraints = new SearchControls();
         // Subtree scope searches baseDN and everything below it, and a count limit of 0 asks JNDI
         // for all matches.
         constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
         constraints.setCountLimit(0);

         if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Performing LDAP query: >>%s<<", query));
         }
         NamingEnumeration<SearchResult> results = ctx.search(baseDN, query, constraints);
         Map<String, LDAPUser> users = new HashMap<String, LDAPUser>();

         SearchResult si;
         while (results != null && results.hasMoreElements()) {
            si = results.nextElement();
            Attributes resattr = si.getAttributes();
            // The DN comes from the distinguishedName attribute, then the dn attribute, and
            // finally the name the search result reports in the namespace.
            Attribute aDN = resattr.get("distinguishedName");
            if (aDN == null)
               aDN = resattr.get("dn");
            String sdn;
            if (aDN == null || aDN.size() == 0) {
               LOG.error("No DN in attributes. Getting from search result.");
               sdn = si.getNameInNamespace();
            } else
               sdn = (aDN.get(0) != null ? aDN.get(0).toString() : null);
            // An entry whose DN attribute holds a null first value cannot be keyed, so it is
            // logged and skipped.
            if (sdn == null) {
               LOG.error("Attribute DN exists, but it's empty ?!?");
               continue;
            }
            if (LOG.isDebugEnabled()) {
               LOG.debug(String.format("Found result in ldap dn=%s", sdn));
            }
            // A repeated DN keeps the first entry's attributes, so later copies never overwrite
            // it.
            if (users.containsKey(sdn)) {
               if (LOG.isDebugEnabled())
                  LOG.debug(String.format("Hit again the same DN=%s", sdn));
               // Skip entries already collected
               continue;
            }

            // Every value of every returned attribute is copied as a string, keyed by the
            // attribute ID as the server reported it.
            Enumeration<? extends Attribute> attrs = resattr.getAll();
            Map<String, List<String>> userAttributes = new HashMap<String, List<String>>();
            while (attrs.hasMoreElements()) {
               Attribute currentAttr = attrs.nextElement();
               NamingEnumeration<?> values = currentAttr.getAll();
               while (values.hasMoreElements()) {
                  Object value = values.next();
                  addAttribute(userAttributes, currentAttr.getID(), value != null ? value
                        .toString() : null);
               }
            }
            // The DN key and the user's DN are the same string, so lookups by DN and
            // LDAPUser.equals agree.
            users.put(sdn, new LDAPUser(sdn, userAttributes));
         }

         return users;
      } finally {
         // Close failures are swallowed so they cannot replace the search result or an exception
         // already thrown by the search.
         if (ctx != null) {
            try {
               ctx.close();
            } catch (Exception ignored) {
            }
         }
      }
   }

   /**
    * Appends in arrival order, creating the list on the first value, so multi-valued attributes
    * keep the server's value order; null values are kept as null entries.
    */
   private void addAttribute(Map<String, List<String>> userAttributes, String attribute,
         String value) {
      List<String> currentValues = userAttributes.get(attribute);
      if (currentValues == null) {
         currentValues = new ArrayList<String>();
         userAttributes.put(attribute, currentValues);
      }
      currentValues.add(value);
   }
   
   private void printDuplUsersErrorInfo(Map<String,LDAPUser> users) {
      LOG.error("More than 1 result found for a given user. Debug info follows:");
      for (String k : users.keySet()) {
         LOG.error("(err cont.) Dupl DN [" + k + " ]");
      }
   }
}
