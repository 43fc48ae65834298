package com.dorrizo.sil.email;

import com.dorrizo.common.util.text.DirectoryFileTemplate;
import com.dorrizo.sil.config.SilConfigurationProvider;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.VariableNotDefinedException;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Directory-based template whose null values fall back to variables of the given SIL context.
 */
public class EmailTemplate extends DirectoryFileTemplate
{

    /**
     * Creates a new instance which is based upon templates stored
     * in the given directory.
     * @param directory the directory to read files from
     * @param context the context within which the mail message is created
     * @param locale the locale
     */
    public EmailTemplate( File directory, SILContext context, Locale locale )
    {
        // Uses the JVM default time zone and the configured SIL charset.
        super( directory, locale, TimeZone.getDefault(), null, null, null, null, SilConfigurationProvider.getCharset() );
        this.context = context;
    }

    @Override
    protected String calculateValueRepresentation( String k, Object obj )
    {
        // Only null values are looked up in the SIL context.
        if ( obj == null )
        {
            try
            {
                // An undefined variable is swallowed, so the superclass renders the null value as
                // usual.
                return context.getVariableResolver().getVariable( k ).getValue().toStringValue();
            }
            catch ( VariableNotDefinedException ex )
            {
            }
        }
        return super.calculateValueRepresentation( k, obj );
    }

    private SILContext context;
}
