// Stand-in for the host's com.atlassian.jira.scheme.Scheme (Jira and its libraries are not rebuilt).
package com.atlassian.jira.scheme;

public class Scheme {
    private final Long id;
    private final String type;
    private final String name;

    public Scheme(Long id, String type, String name) {
        this.id = id;
        this.type = type;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
