/*
 * Mutable value holder pairing a category id with an lfcfgid; both are primitive longs, so neither
 * can be null and they default to zero.
 */
package com.dorrizo.jira.plugins.jjupin.livevalidator;

/**
 * A POJO.
 */
public class ProjectCategoryConfiguration {
    private long categoryId;
    private long lfcfgid;

    public ProjectCategoryConfiguration(long categoryId, long lfcfgid){
        this.categoryId = categoryId;
        this.lfcfgid    = lfcfgid;
    }

    public long getCategoryId() {
        return categoryId;
    }
    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }
    public long getLfcfgid() {
        return lfcfgid;
    }
    public void setLfcfgid(long lfcfgid) {
        this.lfcfgid = lfcfgid;
    }
    @Override
    public String toString() {
        // Prints both ids as decimal numbers inside the class name and brackets, which is useful
        // for log lines.
        return String.format(
                "ProjectCategoryConfiguration [categoryId=%d, lfcfgid=%d]",
                categoryId, lfcfgid);
    }

}
