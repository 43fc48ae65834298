/*
 * Data item for one filesystem path: the absolute path is the key and the file name is the display
 * name. A node is expandable if it was given the directory flag or if its path is a readable
 * directory on disk; that lets getChildrenData list its entries and lets the comparator place it
 * first. getContent and writeContent move text between the file and strings in the charset
 * SilConfigurationProvider supplies. The timestamped write refuses to overwrite a file that
 * changed after the caller's timestamp.
 */
package com.dorrizo.jira.commons.threading.tree;

import com.dorrizo.common.util.FileUtils;
import com.dorrizo.sil.config.SilConfigurationProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileTreeDataNode implements TreeDataNode {

    private final static Log LOG = LogFactory.getLog(FileTreeDataNode.class);

    private File file;
    /**
     * Set by the caller and may be true before the directory exists, which lets FileContentTree
     * create it with mkdirs.
     */
    private boolean isDirectory;

    public FileTreeDataNode(final FileTreeDataNode that) {
        // Builds a new File from the absolute path, so the copy always holds an absolute path.
        this.file = new File(that.file.getAbsolutePath());
        this.isDirectory = that.isDirectory;
    }

    public FileTreeDataNode(final File f, final boolean isDirectory) {
        this.file = f;
        this.isDirectory = isDirectory;
    }

    public String getKey() {
        return file.getAbsolutePath();
    }

    public String getDisplayName() {
        return file.getName();
    }

    public FileTreeDataNode copy() {
        return new FileTreeDataNode(this);
    }

    public void copy(final TreeDataNode data) {
        // Accepts only a FileTreeDataNode; any other type fails the cast with ClassCastException.
        final FileTreeDataNode that = (FileTreeDataNode) data;
        this.file = new File(that.file.getAbsolutePath());
        this.isDirectory = that.isDirectory;
    }

    public boolean isExpandable() {
        // The flag decides first; otherwise the path must exist, be a directory and be readable.
        return isDirectory || (file.exists() && file.isDirectory() && file.canRead());
    }

    public FileTreeDataNode[] getChildrenData() {
        final List<FileTreeDataNode> ret = new ArrayList<FileTreeDataNode>();

        if (isExpandable()) {
            // listFiles returns null for a non-directory or an I/O error, which yields an empty
            // array; each child's flag is read from disk.
            File[] listOfFiles = file.listFiles();

            if (listOfFiles != null) {
                for (final File f : listOfFiles) {
                    ret.add(new FileTreeDataNode(f, f.isDirectory()));
                }
            }
        }
        return ret.toArray(new FileTreeDataNode[ret.size()]);
    }

    public File getFile() {
        return file;
    }

    public String getContent() throws IOException {
        if (file.isDirectory()) {
            final String msg = String.format("%s is a directory. Cannot get content.", file.getAbsolutePath());
            LOG.error(msg);
            throw new IOException(msg);
        }

        BufferedReader reader = null;
        try {
            // Reads the whole file in the configured charset; the reader is closed in finally even
            // on failure.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), SilConfigurationProvider.getCharset()));
            final StringWriter writer = new StringWriter();

            FileUtils.copy(reader, writer);

            return writer.toString();
        } finally {
            FileUtils.close(reader);
        }
    }

    public void writeContent(final String content, final long timestamp) throws IOException {
        // A timestamp of zero or less skips the check. For example, a caller passing 1000 is
        // refused once lastModified reports 1500.
        if (timestamp > 0 && file.lastModified() > timestamp) {
            final String msg = "The version you are trying to modify is obsolete. Refresh and try again.";
            LOG.error(msg);
            throw new IOException(msg);
        }

        writeContent(content);
    }

    public void writeContent(final String content) throws IOException {
        if (file.isDirectory()) {
            final String msg = String.format("%s is a directory. Cannot set content.", file.getAbsolutePath());
            LOG.error(msg);
            throw new IOException(msg);
        }

        BufferedWriter writer = null;
        try {
            // FileOutputStream opened without append replaces any existing content.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), SilConfigurationProvider.getCharset()));
            final Reader reader = new StringReader(content);

            FileUtils.copy(reader, writer);
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
            throw new IOException(e.getMessage(), e);
        } finally {
            FileUtils.close(writer);
        }
    }
}
