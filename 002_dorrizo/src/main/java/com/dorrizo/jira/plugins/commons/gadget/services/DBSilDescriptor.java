/*
 * Holds one program row as plain values. Only user and group are normalised, both by the
 * eight-argument constructor. Every other field is stored as passed and may be null, and toString
 * then prints null for it. The id is the only field that can change after construction.
 */
package com.dorrizo.jira.plugins.commons.gadget.services;

/**
 * A gadget-runnable SIL program as stored in KRunnableSils. Descriptors are equal and ordered by
 * id. User and group are the legacy access fields; null is kept as "".
 */
public class DBSilDescriptor implements Comparable<DBSilDescriptor> {

    private long id;
    private String plugin;
    private String user;
    private String group;
    private String name;
    private String description;
    private String execScriptPath;
    private String paramsScriptPath;

    /**
     * Passes null for user and group, so a descriptor built here has both as the empty string.
     */
    public DBSilDescriptor(long id, String plugin, String name, String description, String execScriptPath,
            String paramsScriptPath) {
        this(id, plugin, null, null, name, description, execScriptPath, paramsScriptPath);
    }

    public DBSilDescriptor(long id, String plugin, String user, String group, String name, String description,
            String execScriptPath, String paramsScriptPath) {
        this.id = id;
        this.plugin = plugin;
        this.user = user != null ? user : "";
        this.group = group != null ? group : "";
        this.name = name;
        this.description = description;
        this.execScriptPath = execScriptPath;
        this.paramsScriptPath = paramsScriptPath;
    }

    public long getId() {
        return id;
    }

    /**
     * The argument is unboxed into the primitive field, so a null argument throws
     * NullPointerException.
     */
    public void setId(Long id) {
        // Equality and hashCode depend on the id, so a descriptor already held in a hash set or
        // map as a key is not found there after its id changes.
        this.id = id;
    }

    public String getPlugin() {
        return plugin;
    }

    public String getUser() {
        return user;
    }

    public String getGroup() {
        return group;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getExecScriptPath() {
        return execScriptPath;
    }

    public String getParamsScriptPath() {
        return paramsScriptPath;
    }

    @Override
    public int compareTo(DBSilDescriptor o) {
        // Long.compare avoids the overflow that subtracting ids could give, for example with
        // Long.MIN_VALUE against 1.
        return Long.compare(id, o.id);
    }

    @Override
    public boolean equals(Object o) {
        // Two descriptors with the same id are equal even when their names or script paths differ.
        return o instanceof DBSilDescriptor && ((DBSilDescriptor) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return String.format("DBSilDescriptor [id=%d, plugin=%s, user=%s, group=%s, name=%s, description=%s, execScriptPath=%s, paramsScriptPath=%s]",
                id, plugin, user, group, name, description, execScriptPath, paramsScriptPath);
    }
}
