/*
 * Unchecked exception that LDAPUserConfig throws when a required LDAP property is missing or
 * invalid; init catches it and logs it.
 */
package com.dorrizo.sil.ldap;

/**
 * Class for running configuration exceptions.
 */
public class LDAPUserConfigException extends RuntimeException {
   private static final long serialVersionUID = 6435019863866943729L;
   
   public LDAPUserConfigException(String s, Throwable throwable) {
      super(s, throwable);
   }

   public LDAPUserConfigException(String s) {
      super(s);
   }
}
