/*
 * Supplies the SIL runtime with its settings inside Jira. Most getters pass straight through to
 * SILGeneralConfiguration or JiraEnvUtils. Database connections, hours per day and the default
 * sender address are worked out here from Jira services. Apart from the logger, the class holds no
 * state, so every value comes from those sources at the time of the call.
 */
package com.dorrizo.jira.commons.config;

import com.atlassian.jira.ComponentManager;
import com.dorrizo.common.sys.JNDIUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.kconfig.SILGeneralConfiguration;
import com.dorrizo.jira.commons.jira.utils.JiraEnvUtils;
import com.dorrizo.sil.config.SilConfiguration;
import com.dorrizo.sil.email.EmailLanguage;
import com.dorrizo.sil.email.MailSender;

import java.io.File;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommonsSilConfiguration implements SilConfiguration
{
    public static final Log LOG = LogFactory.getLog(CommonsSilConfiguration.class);

    public static final String EMAIL_TEMPLATE_DIRECTORY = "Email Template Directory";

    @Override
    public MailSender getMailSender()
    {
        return SILGeneralConfiguration.getMailSender();
    }

    @Override
    public File getMailTemplatesDirectory()
    {
        return SILGeneralConfiguration.getEmailTemplateDir();
    }

    @Override
    public String getLdapBaseDN()
    {
        return SILGeneralConfiguration.getLdapBaseDN();
    }

    @Override
    public String getLdapUrl()
    {
        return SILGeneralConfiguration.getLdapUrl();
    }

    @Override
    public String getLdapUser()
    {
        return SILGeneralConfiguration.getLdapUser();
    }

    @Override
    public String getLdapPassword()
    {
        return SILGeneralConfiguration.getLdapPassword();
    }

    @Override
    public String getLdapDirectory()
    {
        return SILGeneralConfiguration.getLdapDirectory();
    }
    
    @Override
    public Connection getDatabaseConnection(String db)
    {
        // The JNDI name is resolved with the class loader that loaded ComponentManager, the same
        // loader that getClassLoader returns.
        DataSource ds = (DataSource)JNDIUtils.lookup(db, ComponentManager.class.getClassLoader());

        // Failures are logged and returned as null rather than thrown. Callers must check for
        // null, and they cannot tell an undefined name from a failed connection attempt.
        if (ds == null)
        {
            LOG.error(String.format("Database JNDI >>%s<< is not defined", db));

            return null;
        }
        else
        {
            try
            {
                // The connection is handed to the caller, which must close it, because nothing
                // here keeps a reference to it.
                return ds.getConnection();
            }
            catch (SQLException ex)
            {
                LOG.error(String.format("Database JNDI >>%s<<, error obtaining connection", db), ex);

                return null;
            }
        }
    }

    @Override
    public int getHoursPerDay()
    {
        String hoursPerDay = JiraEnvUtils.getHoursPerDay();

        // Falls back to 8 when Jira reports no value, so "7" gives 7 and null gives 8. A
        // non-numeric string makes Integer.valueOf throw NumberFormatException.
        return (hoursPerDay != null) ? Integer.valueOf(hoursPerDay) : 8;
    }

    @Override
    public Charset getCharset()
    {
        return SILGeneralConfiguration.getCharset();
    }

    @Override
    public String getDefaultEmailFrom()
    {
        // With no default SMTP server configured there is no sender address, so null is returned
        // instead of dereferencing a missing server.
        if (JiraManagers.getMailServerManager().getDefaultSMTPMailServer() == null)
        {
            return null;
        }

        return JiraManagers.getMailServerManager().getDefaultSMTPMailServer().getDefaultFrom();
    }

    @Override
    public EmailLanguage getMailLanguage()
    {
        return SILGeneralConfiguration.getEmailLanguage();
    }

    @Override
    public File getKeplerHomeDirectory()
    {
        return JiraEnvUtils.getKeplerHomeDirectory();
    }

    @Override
    public File getSilHomeDirectory()
    {
        return JiraEnvUtils.getActualSilHome();
    }

    @Override
    public ClassLoader getClassLoader()
    {
        // This is the same loader used for the JNDI lookup in getDatabaseConnection.
        return ComponentManager.class.getClassLoader();
    }

    @Override
    public boolean cachingEnabled()
    {
        return SILGeneralConfiguration.cachingEnabled();
    }

    @Override
    public int getSilCacheSize()
    {
        return SILGeneralConfiguration.getSilCacheSize();
    }

    @Override
    public boolean warningsEnabled()
    {
        return SILGeneralConfiguration.warningsEnabled();
    }
}
