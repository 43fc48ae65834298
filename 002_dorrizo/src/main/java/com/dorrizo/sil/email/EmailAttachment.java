package com.dorrizo.sil.email;

import java.io.File;

/**
 * A file attached to a mail: the name the recipient sees, the file sent and its MIME type (null
 * when unknown).
 */
public class EmailAttachment
{
    private final String name;

    private final File file;

    private final String mimeType;

    public EmailAttachment( String name, File file, String mimeType )
    {
        this.name = name;
        this.file = file;
        this.mimeType = mimeType;
    }

    public String getName()
    {
        return name;
    }

    public File getFile()
    {
        return file;
    }

    public String getMimeType()
    {
        return mimeType;
    }

    @Override
    public String toString()
    {
        return String.format( "%s (%s, %s)", name, file, mimeType );
    }
}
