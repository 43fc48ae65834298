package com.dorrizo.sil.config;

import com.dorrizo.sil.email.EmailLanguage;
import com.dorrizo.sil.email.MailSender;

import java.io.File;
import java.nio.charset.Charset;
import java.sql.Connection;

/**
 * A basic configuration class for SIL scripts
 */
public interface SilConfiguration {

    /**
     * Gets the mail sender service for this installation.
     * @return the mail sender
     */
    MailSender getMailSender();

    /**
     * Gets the home directory for this installation.
     * @return the home directory
     */
    File getKeplerHomeDirectory();

    /**
     * Gets the SIL home directory for this installation. Typically this is
     * the same as the Kepler home directory. The getMailTemplatesDirectory()
     * call may return a directory which will be resolved relative to this
     * class if it is not an absolute directory itself.
     * @return the SIL home directory
     */
    File getSilHomeDirectory();

    /**
     * Gets the directory where to look for mail templates used. If this
     * directory is relative then it will be interpreted as relative to
     * the sil home directory.
     * @return the mail templates directory
     */
    File getMailTemplatesDirectory();

    /**
     * Gets the LDAP base DN
     * @return the LDAP base DN
     */
    String getLdapBaseDN();

    /**
     * Gets the LDAP server url
     * @return the LDAP server url
     */
    String getLdapUrl();

    /**
     * Gets the LDAP server user
     * @return the LDAP server user
     */
    String getLdapUser();

    /**
     * Gets the LDAP server password
     * @return the LDAP server password
     */
    String getLdapPassword();

    /**
     * Gets the default LDAP server directory, such as "Microsoft AD". See the 
     * LDAPDirectory enum for more details.
     * @return the default LDAP server directory
     */
    String getLdapDirectory();

    /**
     * Obtaiuns a database connection through JNDI resource name
     * @param db the name of the JNDI resource
     * @return the connection or null if no connection is available
     */
    Connection getDatabaseConnection(String db);

    /**
     * Gets the number of hours per day for an mandays function.
     * @return hours per day counter, should be above 1
     */
    public int getHoursPerDay();

    /**
     * Returns the default platform encoding used to read text files.
     * @return default platform encoding
     */
    public Charset getCharset();

    /**
     * Returns the default e-mail from address to use.
     * @return the default e-mail from address
     */
    public String getDefaultEmailFrom();

    /**
     * Return the language to use in e-mails. 
     * @return the mail language
     */
    public EmailLanguage getMailLanguage();

    /**
     * Have some classloader override specific for sil if you have to.
     * @return the preferred sil class loader
     */
    public ClassLoader getClassLoader();

    /**
     * Whether SIL caching is on. The default configuration reads the trace flag sil.JCIE on each
     * call.
     */
    public boolean cachingEnabled();
    
    /**
     * Cache size. The default configuration takes it from the value of the trace flag
     * sil.JCIE.size, so a change to that flag affects later calls.
     */
    public int getSilCacheSize();
    
    /**
     * Whether SIL warnings are enabled. The default configuration checks the trace flag of the
     * same name as SilConfigurationProvider.SIL_ENABLE_WARNINGS, "sil.enable.warnings", so both
     * must be renamed together.
     */
    public boolean warningsEnabled();
}
