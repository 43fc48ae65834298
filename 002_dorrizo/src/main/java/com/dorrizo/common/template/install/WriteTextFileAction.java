/*
 * Writes a template resource as text into the destination file that WriteFileAction has already
 * resolved, replacing its raw byte copy. The characters are re-encoded with the charset named by
 * the file.encoding input, or UTF-8 when that input is missing.
 */
package com.dorrizo.common.template.install;

import com.dorrizo.common.template.TemplateException;
import com.dorrizo.common.template.TemplateResource;
import com.dorrizo.common.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes a file contents to a file, using a specified encoding (if provided).
 */
public class WriteTextFileAction extends WriteFileAction {
    private static final Log LOG = LogFactory.getLog(WriteTextFileAction.class);

    @Override
    protected boolean copyTemplateToDest(TemplateResource tresource, ActionContext context, File file) {
        String encoding = context.getInput("file.encoding");
        if (encoding == null) {
            encoding = "UTF-8";
        }
        try (Writer os = openWriter(file, encoding)) {
            // No charset is given here, so the resource bytes are decoded with the platform
            // default charset; only the output uses the chosen encoding.
            try (Reader is = new InputStreamReader(tresource.getContent())) {
                FileUtils.copy(is, os, FileUtils.DEFAULT_BUFFER_SIZE);
            }
        } catch (Throwable t) {
            String msg = "Error while copying file:" + file.getAbsolutePath();
            LOG.error(msg, t);
            throw new TemplateException(msg, t);
        }
        // Failures are thrown, never returned, so false lets the action chain continue.
        return false;
    }

    private static Writer openWriter(File file, String encoding) throws FileNotFoundException {
        // An unknown charset name throws inside the caller's try, so it surfaces as a
        // TemplateException.
        Charset charset = Charset.forName(encoding);
        return new OutputStreamWriter(new FileOutputStream(file), charset);
    }
}
