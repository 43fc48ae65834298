// Stand-in for the host's com.atlassian.jira.util.AttachmentUtils (Jira and its libraries are not rebuilt).
package com.atlassian.jira.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import java.io.File;

public class AttachmentUtils {
    /**
     * The file of the attachment: its id, in the folder of its issue's key under the attachment path.
     */
    public static File getAttachmentFile(Attachment attachment) {
        return getAttachmentFile(attachment.getIssueObject(), attachment);
    }

    public static File getAttachmentFile(Issue issue, Attachment attachment) {
        File issueDir = new File(new File(ComponentAccessor.getAttachmentPathManager().getAttachmentPath(),
                issue.getProjectObject().getKey()), issue.getKey());
        return new File(issueDir, String.valueOf(attachment.getId()));
    }
}
