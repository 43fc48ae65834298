/*
 * Maps each supported directory type to a factory for its accessor; configuration picks the
 * constant by its exact name, and ACTIVE_DIRECTORY, the only constant, passes all six settings
 * straight through.
 */
package com.dorrizo.sil.ldap;

import javax.naming.NamingException;

public enum LDAPDirectories {
   ACTIVE_DIRECTORY {
      @Override
      public LDAPUserAccessor createAccessor(String ldapURL, String user, String password, String baseDN, int timeout, boolean poolable) {
         return new ActiveDirectoryUserAccessor(ldapURL, user, password, baseDN, timeout, poolable);
      }
   };
   
   public abstract LDAPUserAccessor createAccessor(
         String ldapURL, String user, String password, String baseDN, int timeout, boolean poolable) throws NamingException; 
}
