/*
 * Reads LDAP settings from SilConfiguration at startup and registers one accessor with
 * LDAPUserAccessor.Factory. A missing base DN or a placeholder URL leaves LDAP unconfigured with
 * only a warning, so later Factory.getInstance calls throw. Other missing or invalid settings
 * raise LDAPUserConfigException, which init logs as fatal rather than rethrowing. The trace flag
 * sil.ldap.cachetype selects hard-cached, non-cached or soft-cached access.
 */
package com.dorrizo.sil.ldap;

import com.dorrizo.common.sys.TraceFlags;
import com.dorrizo.sil.config.SilConfiguration;

import java.util.concurrent.TimeUnit;

import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LDAPUserConfig {
	private static final Log LOG = LogFactory.getLog(LDAPUserConfig.class);
   
   public static final String PROP_LDAP_URL = "LDAP: URL";
   public static final String PROP_LDAP_USER = "LDAP: Bind User";
   public static final String PROP_LDAP_PASS = "LDAP: Bind Password";
   public static final String PROP_LDAP_BASEDN = "LDAP: BaseDN";
   public static final String PROP_LDAP_DIRECTORY = "LDAP: Directory";
   
   /**
    * 5*60 gives 300, passed to every accessor as its connection timeout.
    */
   private static final int  LDAP_TIMEOUT      = 5*60;
   /**
    * 15 minutes is 900000 ms, used as the timeout of the hard- and soft-cached accessors.
    */
   private static final long LDAP_POOL_TIMEOUT = TimeUnit.MINUTES.toMillis(15);
   
   public static void init(SilConfiguration config) {
	   // Configuration and naming failures are logged, not propagated, so startup continues
	   // without a working accessor.
	   try {
		   LDAPUserConfig.configure(config);
	   } catch (LDAPUserConfigException ex) {
		   String msg = String.format("Configuration problem detected while performing initialization: %s", ex.getMessage());
		   LOG.fatal(msg, ex);
	   } catch (NamingException ex) {
		   String msg = String.format("LDAP problem detected while performing initialization: %s", ex.getMessage());
		   LOG.fatal(msg, ex);
	   }
   }
   
   /**
    * The factory ignores configure calls while an instance exists, so it must be cleared first for
    * init to apply new settings.
    */
   public static synchronized void reset(SilConfiguration config) {
      LDAPUserAccessor.Factory.reset();
      init(config);
   }

   private static void configure(SilConfiguration config) throws NamingException {
      // Read base DN
      final String baseDN = config.getLdapBaseDN();
      if (baseDN == null) {
         LOG.warn("LDAP access is not configured. Any attempt to access LDAP will result in error");
         return;
      }
      
      // Read URL
      final String url = config.getLdapUrl();
      if (url == null) {
         throw new LDAPUserConfigException(String.format("Property %s must be set to ldap://server:port/ or whatever.", PROP_LDAP_URL));
      }
      // A URL still starting with the sample value counts as not configured and returns quietly
      // instead of failing.
      if (url.startsWith("ldap://server:port/")) {
         LOG.warn("LDAP access is not configured. Any attempt to access LDAP will result in error");
         return;
      }

      // Read user
      final String user = config.getLdapUser(); 
      if (user == null) {
         throw new LDAPUserConfigException(String.format("Property %s must be set to a valid DN of a user.", PROP_LDAP_USER));
      }
      
      // Read password
      final String pass = config.getLdapPassword();
      if (pass == null) {
         throw new LDAPUserConfigException(String.format("Property %s must be set to a valid password.", PROP_LDAP_PASS));
      }
      
      final String directoryType = config.getLdapDirectory();
      if (directoryType == null) {
    	  throw new LDAPUserConfigException(String.format("Property %s must be set to a valid value.", PROP_LDAP_DIRECTORY));
      }
      LDAPDirectories directory;
      // valueOf needs the exact constant name, for example "ACTIVE_DIRECTORY"; any other value,
      // including different case, becomes a configuration error.
      try {
    	  directory = LDAPDirectories.valueOf(directoryType);
      } catch(Exception e) {
    	  String msg = String.format("Invalid value >>%s<< for directory type", directoryType);
    	  LOG.error(msg);
    	  throw new LDAPUserConfigException(msg);
      }
      
      LOG.info(String.format("Booting LDAP submodule with LDAP URL=%s", url));
      LOG.info(String.format("Will be connected as user %s, base DN = %s", user, baseDN));
      
      // Flag value 1 selects the hard cache, 2 direct access, and any other value, including the
      // default, the soft cache.
      int type = TraceFlags.getValue("sil.ldap.cachetype"); 
      switch(type) {
         case 1:
        	 LDAPUserAccessor.Factory.configureHardCachedAccessor(url, user, pass, baseDN, LDAP_TIMEOUT, LDAP_POOL_TIMEOUT, false, directory);
        	 break;
         case 2:
        	 LDAPUserAccessor.Factory.configureNonCachedAccessor(url, user, pass, baseDN, LDAP_TIMEOUT, false, directory);
        	 break;
         default:
        	 LDAPUserAccessor.Factory.configureSoftCachedAccessor(url, user, pass, baseDN, LDAP_TIMEOUT, LDAP_POOL_TIMEOUT, false, directory);
         	 break;
      }
   }
}
