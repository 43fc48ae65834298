package com.dorrizo.jira.plugins.commons.gadget.services;

/**
 * An access rule of a gadget-runnable SIL program as stored in KRSSecurity. A rule with user,
 * group, project and role all empty makes the program public; null is kept as "". Rules are equal
 * and ordered by id.
 */
public class DBSecurityDescriptor implements Comparable<DBSecurityDescriptor> {

    private long id;
    private long scriptId;
    private String user;
    private String group;
    private String project;
    private String role;

    public DBSecurityDescriptor(long id, long scriptId, String user, String group, String project, String role) {
        this.id = id;
        this.scriptId = scriptId;
        this.user = user != null ? user : "";
        this.group = group != null ? group : "";
        this.project = project != null ? project : "";
        this.role = role != null ? role : "";
    }

    public long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getScriptId() {
        return scriptId;
    }

    public String getUser() {
        return user;
    }

    public String getGroup() {
        return group;
    }

    public String getProject() {
        return project;
    }

    public String getRole() {
        return role;
    }

    @Override
    public int compareTo(DBSecurityDescriptor o) {
        return Long.compare(id, o.id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DBSecurityDescriptor && ((DBSecurityDescriptor) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return String.format("DBSecurityDescriptor [id=%d, scriptId=%d, user=%s, group=%s, project=%s, role=%s]",
                id, scriptId, user, group, project, role);
    }
}
