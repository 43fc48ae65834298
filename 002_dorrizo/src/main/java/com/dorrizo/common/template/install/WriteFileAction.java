package com.dorrizo.common.template.install;

import com.dorrizo.common.template.TemplateException;
import com.dorrizo.common.template.TemplateResource;
import com.dorrizo.common.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes contents of a template resource to a file without considering its type.
 */
public class WriteFileAction implements TemplateAction {
    private static final Log LOG = LogFactory.getLog(WriteFileAction.class);

    /**
     * @param tresource the processed template resources
     * @param context   the context in which the action is executed
     * @return true if the action failed (so the chain execution stops), false otherwise
     */
    @Override
    public boolean execute(TemplateResource tresource, ActionContext context) {
        // The file name may come from the resource name, so an unnamed resource fails the chain.
        if (tresource.getName() == null) {
            LOG.error("Cannot apply this action on a unnamed resource");
            return true;
        }
        File file = calculateFile(tresource.getName(), context);
        // calculateFile returns null when the destination directory is missing, not readable or
        // not writable.
        if (file == null) {
            LOG.error("Cannot write data into the file, no permissions or directory does not exist");
            return true;
        }
        return copyTemplateToDest(tresource, context, file);
    }

    /**
     * It just dumps the content to the file.
     * @param tresource the template resource object
     * @param context the {@link ActionContext}
     * @param file the {@link File} object
     * @return true if there was an error while processing
     */
    protected boolean copyTemplateToDest(TemplateResource tresource, ActionContext context, File file) {
        // FileOutputStream truncates an existing file. try-with-resources closes it even when the
        // copy fails.
        try (OutputStream os = new FileOutputStream(file)) {
            FileUtils.copy(tresource.getContent(), os, FileUtils.DEFAULT_BUFFER_SIZE);
        } catch (Throwable t) {
            String msg = "Error while copying file:" + file.getAbsolutePath();
            LOG.error(msg, t);
            throw new TemplateException(msg, t);
        }
        return false;
    }

    /**
     * Calculates the file for the destination file, it takes into account whether the user has provided alternative input values.
     *
     * @param name the resource name
     * @param context the {@link ActionContext}
     * @return the {@link File} object pointing to the destination
     */
    private File calculateFile(String name, ActionContext context) {
        // Inputs override both parts of the path. The directory falls back to the JVM working
        // directory (user.dir), and the file name falls back to the last segment of the resource
        // name.
        String destDirName = context.getInput("destination.directory");
        if (destDirName == null) {
            destDirName = System.getProperty("user.dir");
        }
        String fileName = context.getInput("destination.filename");
        if (fileName == null) {
            fileName = getFileNameFromResourceName(name);
        }
        File dir = new File(destDirName);
        if (!(dir.exists() && dir.canRead() && dir.canWrite())) {
            LOG.error(String.format("Destination directory >>%s<< should exist and be writable", dir.getAbsolutePath()));
            return null;
        }
        return new File(dir, fileName);
    }

    /**
     * Extracts the filename from the resource name.
     * @param path the resource name
     * @return the part after the last slash, or the whole name if it has no slash
     */
    private String getFileNameFromResourceName(String path) {
        int slIndex = path.lastIndexOf('/');
        // Examples: "tpl/a.txt" gives "a.txt", "dir/" gives "", and "a.txt" (no slash) or "/a.txt"
        // (slash at index 0) give "a.txt".
        return path.substring(slIndex + 1);
    }
}
