/*
 * Static getters and setters for general settings, each a thin wrapper over
 * PluginConfiguration.getConfigValue and setConfigValue with a fixed key. Email, charset, warning
 * and cache settings are keyed under this class. LDAP and mail-channel settings are keyed under
 * CommonsConfiguration instead. Getters turn stored text into typed values with fallbacks: the JVM
 * default charset, false for flags, 100 for cache size and SENDER_LANG for the email language. The
 * deprecated template directory getter may create the directory and a README inside it.
 */
package com.dorrizo.jira.commons.jira.kconfig;

import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.utils.JiraEnvUtils;
import com.dorrizo.sil.email.EmailLanguage;
import com.dorrizo.sil.email.MailSender;
import com.dorrizo.sil.email.MailSenderRegistry;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SILGeneralConfiguration {
	
	private static final Log LOG = LogFactory.getLog(SILGeneralConfiguration.class);
	
	/**
	 * Only these keys are shared constants. The other keys are string literals repeated in a
	 * getter and its setter, so renaming one means editing both places.
	 */
	public static final String SIL_CACHING_PRM = "SIL.Caching";
	public static final String SIL_CACHE_SIZE_PRM = "SIL.cache.size";
	public static final String SIL_CHARSET = "Charset";

	/**
	 * @return Directory where readme, email templates, etc, can be found. 
	 */
	@Deprecated
	public static File getEmailTemplateDir() {
		String mailConfigDir = PluginConfiguration.getConfigValue(SILGeneralConfiguration.class, "Email Template Directory");
		File f = new File(mailConfigDir);
		
		// An absolute configured path is returned unchanged, without being checked or created. A
		// relative one is resolved against JiraEnvUtils.getKeplerHomeDirectory().
		if (f.isAbsolute()) {
			return f;
		}
		
		File dir = new File(JiraEnvUtils.getKeplerHomeDirectory(), mailConfigDir);
		
		// The directory and its README are written only when the directory is found missing.
		if (!dir.exists()) {
			dir.mkdirs();
			writeMailReadmeFile(dir);
		}
		
	   return dir;
	}
	
	public static String getEmailTemplateDirParam() {
	   return PluginConfiguration.getConfigValue(SILGeneralConfiguration.class, "Email Template Directory");
	}
	
	public static void setEmailTemplateDir(String dir) {
		PluginConfiguration.setConfigValue(SILGeneralConfiguration.class, "Email Template Directory", dir);
	}
	
	public static Charset getCharset() {
		
		// A value whose trimmed form is null falls back to the JVM default charset. Any other
		// value goes to Charset.forName, which throws for an illegal or unsupported name.
		String s = StringUtils.trim(PluginConfiguration.getConfigValue(SILGeneralConfiguration.class, SIL_CHARSET));
		
		return s != null ? Charset.forName(s) : Charset.defaultCharset();
	}
	
	public static void setCharset(Charset ch) {
		// Null is stored as an empty string, so it overwrites an earlier charset rather than being
		// skipped.
		PluginConfiguration.setConfigValue(SILGeneralConfiguration.class, SIL_CHARSET, ch != null ? ch.name() : "");
	}
	
	public static boolean warningsEnabled() {
	    String s = PluginConfiguration.getConfigValue(SILGeneralConfiguration.class, "sil.enable.warnings"); 
		// Boolean.valueOf gives true only for "true" in any letter case; null or any other text
		// reads as false.
		return Boolean.valueOf(s);
	}
	
	public static void setWarningsEnabled(boolean warningsEnabled) {
		PluginConfiguration.setConfigValue(SILGeneralConfiguration.class, "sil.enable.warnings", String.valueOf(warningsEnabled));
	}
	
	public static boolean cachingEnabled() {
		String s = PluginConfiguration.getConfigValue(SILGeneralConfiguration.class, SIL_CACHING_PRM);
		
		return Boolean.valueOf(s);
	}
	
	public static void setCachingEnabled(boolean cachingEnabled) {
		PluginConfiguration.setConfigValue(SILGeneralConfiguration.class, SIL_CACHING_PRM, String.valueOf(cachingEnabled));
	}
	
	public static int getSilCacheSize() {
		String s = PluginConfiguration.getConfigValue(SILGeneralConfiguration.class, SIL_CACHE_SIZE_PRM);
		
		// The stored text is parsed by StringUtils.intValue, with 100 given as the default.
		return StringUtils.intValue(s, 100);
	}
	
	public static void setSilCacheSize(int cacheSize) {
		PluginConfiguration.setConfigValue(SILGeneralConfiguration.class, SIL_CACHE_SIZE_PRM, String.valueOf(cacheSize));
	}
	
	public static final String EMAIL_LANGUAGE = "Send Email Language";
	
	public static EmailLanguage getEmailLanguage() {
		String langStr = PluginConfiguration.getConfigValue(SILGeneralConfiguration.class, EMAIL_LANGUAGE);
		
		try {
			// The stored name is upper-cased before the enum lookup, so "sender_lang" resolves to
			// SENDER_LANG. A name matching no constant lands in the catch and also yields
			// SENDER_LANG.
			return EmailLanguage.valueOf(langStr.toUpperCase());
		}
		catch (IllegalArgumentException ex) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Could not determine email language for %s", langStr));
			}
			
			return EmailLanguage.SENDER_LANG;
		}
	}
	
	public static void setEmailLanguage(EmailLanguage lang) {
		if (lang == null) {
			return;
		}
		
		PluginConfiguration.setConfigValue(SILGeneralConfiguration.class, EMAIL_LANGUAGE, lang.name());
	}
	
	//LDAP
	public static String getLdapUrl() {
		// LDAP settings are keyed under CommonsConfiguration rather than this class, as is the
		// mail channel below.
		return PluginConfiguration.getConfigValue(CommonsConfiguration.class, "LDAP: URL");
	}
	public static void setLdapUrl(String url) {
		PluginConfiguration.setConfigValue(CommonsConfiguration.class, "LDAP: URL", url);
	}

	public static String getLdapBaseDN() {
		return PluginConfiguration.getConfigValue(CommonsConfiguration.class, "LDAP: BaseDN");
	}
	public static void setLdapBaseDN(String baseDN) {
		PluginConfiguration.setConfigValue(CommonsConfiguration.class, "LDAP: BaseDN", baseDN);
	}

	public static String getLdapUser() {
		return PluginConfiguration.getConfigValue(CommonsConfiguration.class, "LDAP: Bind User");
	}
	public static void setLdapUser(String user) {
		PluginConfiguration.setConfigValue(CommonsConfiguration.class, "LDAP: Bind User", user);
	}

	public static String getLdapPassword() {
		return PluginConfiguration.getConfigValue(CommonsConfiguration.class, "LDAP: Bind Password");
	}
	public static void setLdapPassword(String ldapPassword) {
		PluginConfiguration.setConfigValue(CommonsConfiguration.class, "LDAP: Bind Password", ldapPassword);
	}

	public static String getLdapDirectory() {
		return PluginConfiguration.getConfigValue(CommonsConfiguration.class, "LDAP: Directory");
	}
	public static void setLdapDirectory(String directory) {
		PluginConfiguration.setConfigValue(CommonsConfiguration.class, "LDAP: Directory", directory);
	}

	
	
	/**
	 * Writes a fixed banner to README with FileWriter, which uses the platform default charset. An
	 * IOException is only logged, so getEmailTemplateDir still returns the directory.
	 */
	private static void writeMailReadmeFile(File home) {
		File outFile = new File(home, "README");
		
		 try (Writer out = new FileWriter(outFile)) {
			out.write("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~\n" +
		 				"This is Kepler mail directory.\n" +
		 				"~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~\n");
		} catch (IOException e) {
			LOG.warn(String.format("Cannot write in our own kepler mails directory?!? (%s)", home.getAbsolutePath()));
		}

	}
	
	 public final static String EMAIL_CHANNEL = "SIL.email.channel";
	 
	 public static MailSender getMailSender() {
        // The channel key is read under CommonsConfiguration and looked up in the
        // MailSenderRegistry singleton.
        String senderKey = PluginConfiguration.getConfigValue(CommonsConfiguration.class, EMAIL_CHANNEL);
		
		return MailSenderRegistry.getInstance().getSender(senderKey);
	}
	
	public static void setMailSender(String senderKey) {
		PluginConfiguration.setConfigValue(CommonsConfiguration.class, EMAIL_CHANNEL, senderKey);
	}
	

}
