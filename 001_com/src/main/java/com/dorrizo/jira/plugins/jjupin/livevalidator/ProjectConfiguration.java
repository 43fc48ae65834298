/*
 * Mutable value holder pairing a project name with an lfcfgid; the name may be null, while the id
 * is a primitive long.
 */
package com.dorrizo.jira.plugins.jjupin.livevalidator;

/**
 * A POJO.
 */
public class ProjectConfiguration {
    private String projectName;
    private long lfcfgid;

    public ProjectConfiguration(String projectName, long lfcfgid){
        this.projectName = projectName;
        this.lfcfgid     = lfcfgid;
    }

    public String getProjectName() {
        return projectName;
    }
    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }
    public long getLfcfgid() {
        return lfcfgid;
    }
    public void setLfcfgid(long lfcfgid) {
        this.lfcfgid = lfcfgid;
    }
    @Override
    public String toString() {
        // Formatting the long with %s gives the same decimal text as %d, and a null name prints as
        // the word null.
        return String.format(
                "ProjectConfiguration [projectName=%s, lfcfgid=%s]",
                projectName, lfcfgid);
    }



}
