// Stand-in for the host's com.atlassian.scheduler.config.JobId (Jira and its libraries are not rebuilt).
package com.atlassian.scheduler.config;

import java.io.Serializable;

public final class JobId implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;

    private JobId(String id) {
        this.id = id;
    }

    /**
     * Takes a null id; the library's JobId rejects null here.
     */
    public static JobId of(String id) {
        return new JobId(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JobId && id.equals(((JobId) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
