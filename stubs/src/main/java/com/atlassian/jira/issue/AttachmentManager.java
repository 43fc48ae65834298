// Stand-in for the host's com.atlassian.jira.issue.AttachmentManager (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.web.util.AttachmentException;
import java.util.List;

public interface AttachmentManager {
    boolean attachmentsEnabled();

    List<Attachment> getAttachments(Issue issue);

    ChangeItemBean createAttachment(CreateAttachmentParamsBean createAttachmentParamsBean) throws AttachmentException;
}
