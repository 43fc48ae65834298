// Stand-in for the host's com.atlassian.jira.config.util.AttachmentPathManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.config.util;

public interface AttachmentPathManager {
    String getAttachmentPath();
}
