package com.dorrizo.sil.config;

import com.dorrizo.sil.email.EmailLanguage;
import com.dorrizo.sil.email.MailSender;

import java.io.File;
import java.nio.charset.Charset;
import java.sql.Connection;

/**
 * Static sil configuration class which is used to control
 * a generic environment in which the sil script may run.
 * Derived systems must provide the sil configuration 
 * object that will give all the neccessary functionality.
 */
public class SilConfigurationProvider
{

    /**
     * Flag name that enables SIL warnings.
     */
    public final static String SIL_ENABLE_WARNINGS = "sil.enable.warnings";

    /**
     * Sets the configuration to use within this VM.
     * @param config the sil configuration.
     */
    public static void setConfig( SilConfiguration config )
    {
        // Null is accepted; the next getConfig() then installs a fresh default.
        SilConfigurationProvider.config = config;
    }

    /**
     * Gets the current configuration.
     * @return the sil configuration
     */
    public static SilConfiguration getConfig()
    {
        // Lazy fallback, so no caller ever gets null. A later setConfig replaces this default for
        // all subsequent calls.
        if ( config == null )
        {
            config = new DefaultSilConfiguration();
        }
        return config;
    }

    /**
     * Gets the mail sender service currently in use.
     * @return the mail sender service or null if none is available
     */
    public static MailSender getMailSender()
    {
        // Null under the default configuration, so callers must handle having no sender.
        return getConfig().getMailSender();
    }

    /**
     * Gets the LDAP server directory to use. The directory configures
     * the API to use to contact a LDAP server, such as the "Microsoft Active Directory"
     * or "Netscape Enterprise Directory Server".
     * @return the directory type
     */
    public static String getLdapDirectory()
    {
        return getConfig().getLdapDirectory();
    }

    /**
     * Gets the LDAP server password to use
     * @return the LDAP server password
     */
    public static String getLdapPassword()
    {
        return getConfig().getLdapPassword();
    }

    /**
     * Returns the default e-mail from address to use.
     * @return the default e-mail from address
     */
    public static String getDefaultEmailFrom()
    {
        return getConfig().getDefaultEmailFrom();
    }

    /**
     * Gets the number of hours per day for an mandays function.
     * @return hours per day counter, should be above 1
     */
    public static int getHoursPerDay()
    {
        // 8 under the default configuration.
        return getConfig().getHoursPerDay();
    }

    /**
     * Gets the LDAP server url to use
     * @return the LDAP server url
     */
    public static String getLdapUrl()
    {
        return getConfig().getLdapUrl();
    }

    /**
     * Gets the LDAP server user to use
     * @return the LDAP server user
     */
    public static String getLdapUser()
    {
        return getConfig().getLdapUser();
    }

    /**
     * Return the language to use in e-mails. 
     * @return the mail language
     */
    public static EmailLanguage getMailLanguage()
    {
        return getConfig().getMailLanguage();
    }

    /**
     * Returns the default platform encoding used to read text files.
     * @return default platform encoding
     */
    public static Charset getCharset()
    {
        // EmailTemplate and EmailTemplateSender also read templates with this charset.
        return getConfig().getCharset();
    }

    public static Connection getDatabaseConnection(String db)
    {
        // Returns null when no connection is available; it is always null under the default
        // configuration.
        return getConfig().getDatabaseConnection(db);
    }

    /**
     * Gets the LDAP base DN
     * @return the LDAP base DN
     */
    public static String getLdapBaseDN()
    {
        return getConfig().getLdapBaseDN();
    }

    public static File getMailTemplatesDirectory()
    {
        // A relative directory is resolved against getSilHomeDirectory(), as the SilConfiguration
        // contract says. It is null under the default configuration.
        final File dir = getConfig().getMailTemplatesDirectory();
        return dir == null || dir.isAbsolute() ? dir : new File( getSilHomeDirectory(), dir.getPath() );
    }

    /**
     * Have some classloader override specific for sil if you have to.
     * @return the preferred sil class loader
     */
    public static ClassLoader getClassLoader()
    {
        return getConfig().getClassLoader();
    }

    /**
     * Gets the home directory for this installation.
     * @return the home directory
     */
    public static File getKeplerHomeDirectory()
    {
        return getConfig().getKeplerHomeDirectory();
    }

    /**
     * Gets the SIL home directory for this installation. Typically this is
     * the same as the Kepler home directory. The getMailTemplatesDirectory()
     * call may return a directory which will be resolved relative to this
     * class if it is not an absolute directory itself.
     * @return the SIL home directory
     */
    public static File getSilHomeDirectory()
    {
        return getConfig().getSilHomeDirectory();
    }

    /**
     * One configuration shared by all callers of this class. Every static getter reads through
     * getConfig(), so a new setConfig takes effect on the next call.
     */
    private static SilConfiguration config;

}
