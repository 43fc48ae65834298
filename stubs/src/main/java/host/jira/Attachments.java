// The host's issue attachments, as files under the Jira home (part of the host stand-in: Jira is not rebuilt).
package host.jira;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.util.AttachmentUtils;
import com.atlassian.jira.web.util.AttachmentException;

/**
 * The attachments of the issues. Attaching moves the given file to the attachment folder of the host, under the
 * project's and the issue's keys, named by the attachment's id, as Jira keeps them.
 */
public class Attachments implements AttachmentManager {

	private final List<Attachment> attachments = new ArrayList<Attachment>();
	private long nextId = 10000;

	public Attachments(File attachmentPath) {
		attachmentPath.mkdirs();
	}

	@Override
	public boolean attachmentsEnabled() {
		return true;
	}

	@Override
	public synchronized List<Attachment> getAttachments(Issue issue) {
		List<Attachment> l = new ArrayList<Attachment>();
		for (Attachment a : attachments) {
			if (a.getIssueObject().getId().equals(issue.getId())) {
				l.add(a);
			}
		}
		return l;
	}

	/** Moves the file into the attachments of its issue; the change item tells the attachment's id and name. */
	@Override
	public synchronized ChangeItemBean createAttachment(CreateAttachmentParamsBean bean) throws AttachmentException {
		Issue issue = ComponentAccessor.getIssueManager().getIssueObject(bean.getIssue().getId());
		Attachment a = new Attachment(nextId++, issue, bean.getFilename(), bean.getContentType());
		File target = AttachmentUtils.getAttachmentFile(issue, a);
		target.getParentFile().mkdirs();
		if (!bean.getFile().renameTo(target)) {
			throw new AttachmentException("Cannot move " + bean.getFile() + " to " + target);
		}
		attachments.add(a);
		return new ChangeItemBean("jira", "Attachment", null, null, String.valueOf(a.getId()), a.getFilename());
	}
}
