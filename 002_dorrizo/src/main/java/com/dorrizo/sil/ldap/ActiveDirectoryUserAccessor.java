package com.dorrizo.sil.ldap;

import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;

/**
 * LDAP user accessor for Active Directory: binds with the configured user and password and follows
 * referrals.
 */
public class ActiveDirectoryUserAccessor extends LDAPUserAccessorBase {

   public ActiveDirectoryUserAccessor(String ldapURL, String user, String password, String baseDN,
         int timeout, boolean poolable) {
      super(ldapURL, user, password, baseDN, timeout, poolable);
   }

   /**
    * The timeout is given in seconds; JNDI takes milliseconds.
    */
   @Override
   protected void setupContext(Hashtable<String, String> env) {
      env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
      env.put(Context.PROVIDER_URL, ldapURL);
      env.put(Context.SECURITY_AUTHENTICATION, "simple");
      env.put(Context.SECURITY_PRINCIPAL, user);
      env.put(Context.SECURITY_CREDENTIALS, password);
      env.put(Context.REFERRAL, "follow");
      env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(TimeUnit.SECONDS.toMillis(timeout)));
      env.put("com.sun.jndi.ldap.connect.pool", String.valueOf(poolable));
   }
}
