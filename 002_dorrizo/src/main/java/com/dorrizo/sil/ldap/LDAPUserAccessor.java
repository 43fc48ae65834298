package com.dorrizo.sil.ldap;

import java.io.IOException;
import java.util.Collection;

import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An instance of this class can be used to obtain an {@link LDAPUser} for a given
 * query. Its name is 'Accessor' in order to be able to configure different
 * implementation methods, such as caching.
 */
public interface LDAPUserAccessor {
   /**
    * Finds the user matching the query. If multiple users
    * are found, cannot pick up one and thus an error is thrown.
    * @param ldapQuery
    * @return The {@link LDAPUser} object holding the attributes
    * 			for this user. Can be null if no such user found.
    * @throws NamingException
    * @throws IOException
    */
   LDAPUser getUser(String ldapQuery) throws NamingException, IOException;
   
   /**
    * Finds the list of users matching the query. All of them
    * are to be returned. 
    * @param ldapQuery The LDAP query.
    * @return The {@link LDAPUser} objects holding the attributes
    * 			for these users. Can be empty if no such users found.
    * @throws NamingException
    * @throws IOException
    */
   Collection<LDAPUser> getUsers(String ldapQuery) throws NamingException, IOException;
   
   /**
    * Finds the user matching all given non-null criteria. If multiple users
    * are found, cannot pick up one and thus an error is thrown.
    * @param cn The CN 
    * @param dn The distinguished name
    * @param memberOf Simple AND between cn/dn and memberOf
    * @return The {@link LDAPUser} object holding the attributes for
    * 			this user. Can be null if the user was not found in LDAP.
    * @throws NamingException
    * @throws IOException
    */
   LDAPUser getUser(String cn, String dn, String memberOf, String email, String objectClass) throws NamingException, IOException;
   
   /**
    * Holds the single process-wide accessor. The first configure call wins, and later calls have
    * no effect until reset clears the instance.
    */
   static final class Factory {
      private static final Log LOG = LogFactory.getLog(Factory.class);
      
      private static volatile LDAPUserAccessor instance;
      
      /**
       * @return Current instance of LDAPUserAccessor. Throws an {@link LDAPAccessorException}
       * 			in case it was not configured.
       */
      public static LDAPUserAccessor getInstance() {
         // Callers get an exception instead of null when nothing is configured, including after
         // reset.
         LDAPUserAccessor current = instance;
         if (current != null)
            return current;
         else
            throw new LDAPAccessorException("Cannot access the LDAP. Not configured?");
      }
      
      /**
       * Resets the instance. Used for re-reading the configuration.
       */
      public static synchronized void reset() {
         // After this, getInstance throws until one of the configure methods runs again.
         instance = null;
      }
      
      public static void configureNonCachedAccessor(String ldapURL, String user, String password, 
            String baseDN, int connTimeout, boolean poolable, LDAPDirectories directory) throws NamingException {
         // Double-checked. The lock is taken only while unconfigured, and the warning below is
         // logged only if another thread configured between the two checks. A call on an already
         // configured factory returns silently.
         if (instance == null) {
            synchronized(Factory.class) {
               if (instance == null) {
                  // If createAccessor throws, instance stays null and the factory can be
                  // configured again.
                  instance = directory.createAccessor(ldapURL, user, password, baseDN, connTimeout, poolable);
                  LOG.info(String.format("Configured a non-cached LDAP accessor. URL: %s, Base DN: %s", ldapURL, baseDN));
               } else
                  LOG.warn("Cannot configure a direct LDAP accessor, this is already configured");
            }
         }
      }
      
      public static void configureSoftCachedAccessor(String ldapURL, String user, String password, 
            String baseDN, int connTimeout, long cleanupTimeout, boolean poolable, LDAPDirectories directory) throws NamingException {
         if (instance == null) {
            synchronized(Factory.class) {
               if (instance == null) {
                  LDAPUserAccessor proxySubject = directory.createAccessor(ldapURL, user, password, baseDN, connTimeout, poolable);
                  // cleanupTimeout is the cache lifetime here; connTimeout goes only to the
                  // underlying accessor.
                  instance = new SoftCachedLDAPUserAccessor(proxySubject, cleanupTimeout);
                  LOG.info(String.format("Configured a soft-cached LDAP accessor. URL: %s, Base DN: %s", ldapURL, baseDN));
               } else
                  LOG.warn("Cannot configure a soft cached LDAP accessor, this is already configured");
            }
         }
      }
      
      public static void configureHardCachedAccessor(String ldapURL, String user, String password, 
            String baseDN, int connTimeout, long cleanupTimeout, boolean poolable, LDAPDirectories directory) throws NamingException {
         if (instance == null) {
            synchronized(Factory.class) {
               if (instance == null) {
                  LDAPUserAccessor proxySubject = directory.createAccessor(ldapURL, user, password, baseDN, connTimeout, poolable);
                  // The hard cache uses cleanupTimeout both for entry expiry and to derive its
                  // cleanup period.
                  instance = new HardCachedLDAPUserAccessor(proxySubject, cleanupTimeout);
                  LOG.info(String.format("Configured a hard-cached LDAP accessor. URL: %s, Base DN: %s", ldapURL, baseDN));
               } else
                  LOG.warn("Cannot configure a hard cached LDAP accessor, this is already configured");
            }
         }
      }
   }
}
