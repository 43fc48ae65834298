/*
 * Fallback configuration in which mail, LDAP, database and Kepler home settings are all absent,
 * with their getters returning null. It fixes 8 working hours per day, the JVM default charset,
 * the current directory as SIL home and the loader of this class. The caching switch, cache size
 * and warnings switch are read from TraceFlags on every call instead of being stored here.
 */
package com.dorrizo.sil.config;

import com.dorrizo.common.sys.TraceFlags;
import com.dorrizo.sil.email.EmailLanguage;
import com.dorrizo.sil.email.MailSender;

import java.io.File;
import java.nio.charset.Charset;
import java.sql.Connection;

public class DefaultSilConfiguration implements SilConfiguration
{

    @Override
    public MailSender getMailSender()
    {
        return null;
    }

    @Override
    public File getMailTemplatesDirectory()
    {
        return null;
    }

    @Override
    public String getLdapBaseDN()
    {
        return null;
    }

    @Override
    public String getLdapUrl()
    {
        return null;
    }

    @Override
    public String getLdapUser()
    {
        return null;
    }

    @Override
    public String getLdapPassword()
    {
        return null;
    }

    @Override
    public String getLdapDirectory()
    {
        return null;
    }

    @Override
    public Connection getDatabaseConnection(String db)
    {
        // Returns null whatever the name, meaning no connection is available.
        return null;
    }

    @Override
    public int getHoursPerDay()
    {
        return 8;
    }

    @Override
    public Charset getCharset()
    {
        return Charset.defaultCharset();
    }

    @Override
    public String getDefaultEmailFrom()
    {
        return null;
    }

    @Override
    public EmailLanguage getMailLanguage()
    {
        return null;
    }

    @Override
    public File getKeplerHomeDirectory()
    {
        return null;
    }

    @Override
    public File getSilHomeDirectory()
    {
        // Relative path, so it resolves against the process working directory when used.
        return new File( "." );
    }

    @Override
    public ClassLoader getClassLoader()
    {
        return getClass().getClassLoader();
    }

    @Override
    public boolean cachingEnabled()
    {
        // The flag is queried on each call, so the result follows the current TraceFlags state.
        return TraceFlags.isSet( "sil.JCIE" );
    }

    @Override
    public int getSilCacheSize()
    {
        return TraceFlags.getValue( "sil.JCIE.size" );
    }

    @Override
    public boolean warningsEnabled()
    {
        return TraceFlags.isSet( "sil.enable.warnings" );
    }

}
