package com.dorrizo.jira.plugins.commons.rest.io;

import com.dorrizo.jira.commons.usage.Usage;

import java.io.File;
import java.util.Map;
import java.util.Set;

public interface SilFileTree extends FileTree {


    /**
     * Returns a map of all sil files in the tree.
     * Keys are sil files. Values are usages of the sil file.
     * @return map of sil files to their usages.
     */
    public Map<File, Set<Usage>> getAllSils();

    /**
     * Returns the usage of the SIL file
     * @param file SIL file to query for its usage.
     * @return null if not found; Set. May be empty.
     */
    public Set<Usage> getSilUsage(File file);

    /**
     * Finds all keypoints and boards that use the particular file <b>or its parent</b>.
     * @param file The file to query.
     * @return null if no keypoints found; Set of keypoints. May be empty. May return modules too!
     */
    public Set<Usage> getIncludedSilUsage(File file);


    /**
     * Perform cleanup
     */
    public void doCleanUp();

}
