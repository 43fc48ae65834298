/*
 * A FileDescriptor backed by java.io.File. It has two modes, chosen by constructor. A fixed
 * descriptor keeps the child list it was given. A generated descriptor rebuilds its children from
 * the directory listing, at most once per TTL, when getChildren is called. The includes
 * constructor builds a fileless virtual root whose children are generated descriptors for the
 * listed files. Generated children point back to their parent, which getCsPath walks to build a
 * slash-joined path. Child lists are always sorted with directories first, then by csName.
 */
package com.dorrizo.jira.plugins.commons.rest.io;

import com.dorrizo.jira.commons.jira.utils.JiraEnvUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StandardFileDescriptor implements FileDescriptor {
    
    private static final Log LOG = LogFactory
            .getLog(StandardFileDescriptor.class);
    /**
     * Ten seconds, in milliseconds, between directory rescans of a generated descriptor.
     */
    private static final long TTL = 1000 * 10;
    /**
     * Starts at 0, so the first getChildren on a generated directory always rescans, because now
     * minus 0 exceeds TTL.
     */
    private long lastGen = 0;
    private File file;

    private List<FileDescriptor> children;

    private String csName;

    private FileDescriptor parent;

    /**
     * True only for descriptors made by the three-argument constructor. Only these rebuild their
     * children from disk.
     */
    private boolean generated;

    /**
     * Constructor with a fixed list of children.
     * 
     * @param file
     * @param csName
     * @param children
     */
    public StandardFileDescriptor(File file, String csName,
            List<FileDescriptor> children) {
        this(null, file, csName, children);
    }

    public StandardFileDescriptor(FileDescriptor parent, File file,
            String csName, List<FileDescriptor> children) {
        this.file = file;
        // A null list becomes empty, so sortChildren and getChildren never see null in fixed mode.
        this.children = (children != null ? children
                : new ArrayList<FileDescriptor>());
        this.csName = csName;
        this.parent = parent;
        generated = false;
        this.sortChildren();

    }
    
    /**
     * Leaves children null. getChildren fills them by scanning, or with an empty list if this is
     * not a directory.
     */
    public StandardFileDescriptor(FileDescriptor parent, File file,
            String csName) {
        this.file = file;
        this.csName = csName;
        this.parent = parent;
        this.generated = true;

    }    

    public StandardFileDescriptor(File file, String csName) {
        this(null, file, csName);
    }
    
    
    /**
     * Constructor. Will create any file in the set that doesn't exist. 
     * Relative paths are resolved against the Kepler home directory.
     * @param csName
     * @param includes
     */
    public StandardFileDescriptor(String csName, Set<String> includes) {
        // With no file, isDirectory reports true, so this node sorts and behaves as a directory
        // holding the included files.
        this.file = null;
        this.parent = null;
        this.csName = csName;
        this.children = new ArrayList<FileDescriptor>();
        for (String child: includes) {
            File f = new File(child);
            if (!f.isAbsolute())
                f = new File(JiraEnvUtils.getKeplerHomeDirectory(), child);
            // A missing include is created as an empty file so it can be listed. If creation
            // fails, it is skipped and left out of children.
            if (!f.exists()) {
                LOG.debug(String.format("%s does not exist. It will be created as a file.", f.getName()));
                try {
                    f.createNewFile();
                } catch (IOException e) {
                    LOG.warn(String.format("Could not create >>%s<<", f.getName()),e );
                    continue;
                }
            }
            children.add(new StandardFileDescriptor(this, f, f.getName()));
        }
        this.sortChildren();
        this.generated = false;
        
    }    

    /**
     * Rescans only generated descriptors of an existing directory. Fixed lists and regular files
     * are left as they are.
     */
    protected void generateChildren() {
        if (!generated) {
            return;
        }
        
        if (file == null || file.isFile()) {
            return;
        }

        // The list is replaced before listing, so if listFiles returns null the children end up
        // empty rather than stale.
        children = new ArrayList<FileDescriptor>();
        // filname filter to suppress hidden files.
        FilenameFilter ff = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                File f = new File(dir, name);
                return (f.isHidden()) ? false : true;

            }
        };
        try {
            File files[] = file.listFiles(ff);
            if (files == null) {
                return;
            }
            for (File f : files) {
                this.children.add(new StandardFileDescriptor(this, f, f
                        .getName()));
            }
        } catch (SecurityException ex) {
            // After a SecurityException, the children added so far are kept and still sorted.
            LOG.error(ex);
        }
        this.sortChildren();
    }

    /**
     * Directories come before files, and within each group csName decides the order. For example,
     * dir "b", file "a" and dir "a" sort as "a" (dir), "b" (dir), "a" (file). isDirectory may
     * query the file system for each comparison.
     */
    protected void sortChildren() {
        Collections.sort(children, new Comparator<FileDescriptor>() {

            @Override
            public int compare(FileDescriptor fd1, FileDescriptor fd2) {
                if (fd1.isDirectory()) {
                    if (fd2.isDirectory()) {
                        return fd1.getCsName().compareTo(fd2.getCsName());
                    } else {
                        return -1;
                    }
                } else {
                    if (fd2.isDirectory()) {
                        return 1;
                    } else {
                        return fd1.getCsName().compareTo(fd2.getCsName());
                    }
                }

            }
        });
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public synchronized List<FileDescriptor> getChildren() {
        long now = System.currentTimeMillis();
        // A rescan needs all four conditions; otherwise the cached list is returned. On a fresh
        // generated file it is only initialised to empty.
        if (generated && (now - lastGen) > TTL && file != null && file.isDirectory()) {
            this.generateChildren();
            lastGen = now;
        } else if (children == null) {
            this.children = new ArrayList<FileDescriptor>();
        }
        return children;
    }

    @Override
    public String getFilename() {
        // A descriptor without a file reports an empty name instead of failing.
        return (file != null ? file.getName() : "");
    }

    @Override
    public boolean isDirectory() {
        return (file == null || file.isDirectory());
    }

    @Override
    public String getCsName() {
        return csName;
    }

    @Override
    public void setCsName(String csName) {
        this.csName = csName;
    }

    /**
     * Prepends each ancestor's csName. For example, a child "x.sil" under a root named "lib" gives
     * "lib/x.sil".
     */
    @Override
    public synchronized String getCsPath() {
        FileDescriptor parent = this.parent;
        String path = csName;
        while (parent != null) {
            path = parent.getCsName().concat("/").concat(path);
            parent = parent.getParent();
        }
        return path;
    }

    @Override
    public FileDescriptor getParent() {
        return parent;
    }

    @Override
    public void setFile(File file) {
        this.file = file;
    }

    @Override
    public void expireChildren() {
        // Resetting to 0 makes the next getChildren rescan regardless of TTL. It has no effect on
        // fixed descriptors.
        lastGen = 0;
    }

    @Override
    public synchronized FileDescriptor getChild(File file) {
        if (file == null)
            return null;
        // Goes through getChildren, so the lookup may trigger a rescan. Matching compares absolute
        // paths, which avoids relative and absolute forms of the same file failing to match.
        for (FileDescriptor fd:getChildren()) {
            if (fd.getFile() == null)
                continue;
            if (fd.getFile().getAbsolutePath().equals(file.getAbsolutePath()))
                return fd;
        }
        return null;
    }

    @Override
    public boolean isGenerated() {
        return generated;
    }
}
