/*
 * Attaches a file from the server's file system to an issue by first copying it into the Jira
 * attachment directory, and returns a boolean script value. The path is resolved against the
 * script context. It must name an existing, readable regular file that fits both the configured
 * size limit and the free space in the attachment directory. After the copy, the issue key is
 * checked, and the copy is deleted if the issue does not exist. Otherwise an attachment is created
 * and recorded as an issue update.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.core.util.FileSize;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.util.IssueUpdateBean;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.mime.MimeManager;
import com.dorrizo.common.util.FileUtils;
import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.user.CurrentUserHelper;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.SILUtils;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ofbiz.core.util.UtilDateTime;

public class AttachFileRoutine extends AbstractRoutine<MutableBoolean> {
	private static final Log LOG = LogFactory.getLog(AttachFileRoutine.class);
	private static final long TEN_MB = 10 * 1024 * 1024;
	/**
	 * Two STRING parameters, the file path and then the issue key, in the order getParams shows.
	 */
	private static SILType[] types = new SILType[] { TypeInst.STRING, TypeInst.STRING };

	public AttachFileRoutine(String name) {
		super(name, types, true);
	}

	@Override
	protected SILValue<MutableBoolean> executeRoutine(SILContext ctx, List<SILValue> params) {
		// Both arguments are trimmed, but only the path is checked for null.
		String path = StringUtils.trim(params.get(0).toStringValue());
		String issueKey = StringUtils.trim(params.get(1).toStringValue());
		if (path == null) {
			LOG.info("Cannot attach null file");
			return SILValueFactory.bool();
		}

		if (!ComponentAccessor.getAttachmentManager().attachmentsEnabled()) {
			LOG.info("Cannot create attachment. Attachments are not enabled.");
			return SILValueFactory.bool();
		}
		ApplicationUser user = CurrentUserHelper.getLoggedInUser();
		// The path is resolved through SILUtils using the script context, so a relative path may
		// resolve against it rather than the working directory.
		File attach = SILUtils.resolveFile(ctx, path, false);
		if (attach == null || !attach.exists()) {
			LOG.info(String.format("Specified file >>%s<< does not exist.", path));
			return SILValueFactory.bool();
		}
		// Rejects directories and other non-regular paths that passed the existence check.
		if (!attach.isFile()) {
			LOG.info(String.format("Path >>%s<< is not a file.", path));
			return SILValueFactory.bool();
		}
		if (!attach.canRead()) {
			LOG.info(String.format("Cannot read the file >>%s<<", path));
			return SILValueFactory.bool();
		}
		// With the property absent, the fallback is TEN_MB, 10485760 bytes; a 10485761-byte file
		// is then rejected.
		long maxSize = StringUtils.longValue(JiraManagers.getApplicationProperties().getString("webwork.multipart.maxSize"), TEN_MB);
		long size = attach.length();

		if (size > maxSize) {
			LOG.info(String.format("File is too large. File size = %s, Maximum size = %s", FileSize.format(size), FileSize.format(maxSize)));
			return SILValueFactory.bool();
		}
		// Free space is measured on the attachment directory, the copy's destination.
		long usableSpace = new File(ComponentAccessor.getAttachmentPathManager().getAttachmentPath()).getUsableSpace();
		if (size > usableSpace) {
			LOG.info(String.format("Not enough free space on disk. File size = %s, Free space = %s", FileSize.format(size), FileSize.format(usableSpace)));
			return SILValueFactory.bool();
		}
		// The copy keeps the source file's name inside the attachment directory.
		File copy = new File(ComponentAccessor.getAttachmentPathManager().getAttachmentPath(), attach.getName());
		try {
			FileUtils.copy(attach, copy);
		} catch (IOException e1) {
			LOG.info(e1.getMessage());
			return SILValueFactory.bool();
		}
		// The issue is checked only after copying, so this path has to delete the copy it just
		// made.
		if (JiraManagers.getIssueManager().getIssueObject(issueKey) == null) {
			LOG.info(String.format("No such issue >>%s<<", issueKey));
			copy.delete();
			return SILValueFactory.bool();
		}
		MimeManager mm = JiraManagers.getMimeManager();
		Issue issue = JiraManagers.getIssueManager().getIssueObject(issueKey);
		try {
			CreateAttachmentParamsBean paramsBean = new CreateAttachmentParamsBean(copy, copy.getName(), 
				mm != null ? mm.getSuggestedMimeType(attach.getName()) : null, user, issue, null, null, Collections.emptyMap(), UtilDateTime.nowTimestamp(), false);
			ChangeItemBean attachment = JiraManagers.getAttachmentManager().createAttachment(paramsBean);
			IssueUpdateBean issueUpdaterBean = new IssueUpdateBean(issue, issue, EventType.ISSUE_UPDATED_ID, CurrentUserHelper.getLoggedInDirectoryUser());
			Collection<ChangeItemBean> changes = new ArrayList<ChangeItemBean>();
			changes.add(attachment);
			issueUpdaterBean.setChangeItems(changes);
			JiraManagers.getIssueUpdater().doUpdate(issueUpdaterBean, true);
		} catch (Exception e) {
			LOG.info(e.getMessage());
			return SILValueFactory.bool(false);
		}
		return SILValueFactory.bool(true);
	}

	@Override
	public String getParams() {
		// Signature text shown for the routine: the file path first, then the issue key.
		return "(path_to_file, issue)";
	}

	@Override
	public SILType<MutableBoolean> getReturnType() {
		return TypeInst.BOOLEAN;
	}

}
