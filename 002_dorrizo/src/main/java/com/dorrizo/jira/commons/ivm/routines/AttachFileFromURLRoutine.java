/*
 * Downloads the content at a URL into a file in the Jira attachment directory, attaches that file
 * to an issue, and returns a boolean script value. executeRoutine checks its inputs and names the
 * target file with tempfileFromURLPath. It then screens the stream's reported byte count with
 * isLessThanTenMB and isEnoughUsableSpace, and streams the bytes through copyWithinMaxSize, which
 * enforces the limit on the real count. attachFileToIssue then records the attachment as an issue
 * update. getMaxSize supplies the size limit to both size checks.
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
import com.atlassian.jira.web.util.AttachmentException;
import com.dorrizo.common.util.FileUtils;
import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.user.CurrentUserHelper;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ofbiz.core.util.UtilDateTime;

public class AttachFileFromURLRoutine extends AbstractRoutine<MutableBoolean> {
	private static final Log LOG = LogFactory.getLog(AttachFileFromURLRoutine.class);
	/**
	 * 10 * 1024 * 1024 = 10485760 bytes, the default passed to StringUtils.longValue in
	 * getMaxSize.
	 */
	private static final long TEN_MB = 10 * 1024 * 1024;
	/**
	 * Two STRING parameters, the URL and then the issue key, in the order getParams shows.
	 */
	private static SILType[] types = new SILType[] { TypeInst.STRING, TypeInst.STRING };

	public AttachFileFromURLRoutine(String name) {
		super(name, types, true);
	}

	@Override
	protected SILValue<MutableBoolean> executeRoutine(SILContext ctx, List<SILValue> params) {
		// Both arguments are trimmed, but only the path is checked for null here.
		String path = StringUtils.trim(params.get(0).toStringValue());
		String issueKey = StringUtils.trim(params.get(1).toStringValue());
		if (path == null) {
			LOG.warn("Cannot attach null file.");
			return SILValueFactory.bool();
		}
		// The issue is checked before any file is created, so a missing issue returns without
		// touching the attachment directory.
		if (JiraManagers.getIssueManager().getIssueObject(issueKey) == null) {
			if (LOG.isDebugEnabled())
				;
			return SILValueFactory.bool();
		}
		if (!ComponentAccessor.getAttachmentManager().attachmentsEnabled()) {
			LOG.warn("Cannot create attachment. Attachments are not enabled.");
			return SILValueFactory.bool();
		}
		ApplicationUser user = CurrentUserHelper.getLoggedInUser();
		InputStream in = null;
		OutputStream out = null;
		// Resolving the target also deletes any existing file of the same name in the attachment
		// directory.
		File copy = tempfileFromURLPath(path);
		if(copy == null){
			return SILValueFactory.bool();
		}
		try {
			in = new URL(path).openStream() ;
			if (in == null) {
				LOG.warn(String.format("Specified file >>%s<< does not exist.", path));
				return SILValueFactory.bool();
			}
			// available() gives only the bytes readable without blocking, which can be fewer than
			// the whole content, so copyWithinMaxSize checks the size again on the bytes actually
			// read.
			int size = in.available();
			if (isLessThanTenMB(size) && isEnoughUsableSpace(size)) {
				out = new BufferedOutputStream(new FileOutputStream(copy));
				// On overflow the stream is closed before the partial file is deleted, and out is
				// set to null so the finally block does not close it again.
				if (!copyWithinMaxSize(in, out)) {
					FileUtils.close(out);
					out = null;
					FileUtils.delete(copy);
					return SILValueFactory.bool();
				}
			} else{
				return SILValueFactory.bool();
			}
			MimeManager mm = JiraManagers.getMimeManager();
			Issue issue = JiraManagers.getIssueManager().getIssueObject(issueKey);
			// A failed attachment returns an explicit bool(false), unlike the earlier exits, which
			// use the no-argument bool().
			if (!attachFileToIssue(mm, copy, issue, user)) {
				return SILValueFactory.bool(false);
			}
		} catch (IOException e) {
			FileUtils.delete(copy);
			LOG.warn(e.getMessage());
			return SILValueFactory.bool(false);
		} finally {
			FileUtils.close(in);
			FileUtils.close(out);
		}
		return SILValueFactory.bool(true);
	}

	// Target file in the attachment directory, named after the last URL segment
	private File tempfileFromURLPath(String path) {
		String[] urlComponents = path.split("/");
		String destinationFileAux = urlComponents[urlComponents.length-1];
		// Each of \ / : * ? " < > | becomes '_', so "a:b?.txt" becomes "a_b_.txt".
		String destinationFile = destinationFileAux.replaceAll("[\\\\/:*?\"<>|]", "_");
		File copy = new File(ComponentAccessor.getAttachmentPathManager().getAttachmentPath(), destinationFile);
		if (copy.exists()) {
			FileUtils.delete(copy);
			LOG.warn(String.format("Specified file >>%s<< already exist and it was deleted.", path));
		}
		return copy;
	}

	private long getMaxSize() {
		// Reads the limit from the "webwork.multipart.maxSize" property, falling back to TEN_MB.
		return StringUtils.longValue(JiraManagers.getApplicationProperties().getString("webwork.multipart.maxSize"), TEN_MB);
	}

	/**
	 * Streams in buffer-sized chunks and keeps a running total of bytes read; the limit comes from
	 * getMaxSize.
	 */
	private boolean copyWithinMaxSize(InputStream in, OutputStream out) throws IOException {
		long maxSize = getMaxSize();
		byte[] buffer = new byte[FileUtils.DEFAULT_BUFFER_SIZE];
		long total = 0;
		int read;
		while ((read = in.read(buffer)) != -1) {
			total += read;
			// The total is checked before the write, so a chunk that would pass maxSize is never
			// written. With a 10485760-byte limit, a total of 10485761 returns false.
			if (total > maxSize) {
				LOG.warn(String.format("File is too large. Maximum size = %s", FileSize.format(maxSize)));
				return false;
			}
			out.write(buffer, 0, read);
		}
		return true;
	}

	/**
	 * The comparison uses getMaxSize(), so the limit follows the property; 10 MB is only its
	 * default.
	 */
	private boolean isLessThanTenMB(int size) {
		long maxSize = getMaxSize();
		if (size > maxSize) {
			LOG.warn(String.format("File is too large. File size = %s, Maximum size = %s", FileSize.format(size), FileSize.format(maxSize)));
			return false;
		}
		return true;
	}
	
	private boolean isEnoughUsableSpace(int size){
		// Free space is measured on the attachment directory, where the file will be written.
		long usableSpace = new File(ComponentAccessor.getAttachmentPathManager().getAttachmentPath()).getUsableSpace();
		if (size > usableSpace) {
			LOG.warn(String.format("Not enough free space on disk. File size = %s, Free space = %s", FileSize.format(size), FileSize.format(usableSpace)));
			return false;
		}
		return true;
	}
	
	private boolean attachFileToIssue(MimeManager mm, File copy, Issue issue, ApplicationUser user){
			// The MIME type is suggested from the file name when a MimeManager is available, and
			// is otherwise null.
			CreateAttachmentParamsBean paramsBean = new CreateAttachmentParamsBean(copy, copy.getName(), 
				mm != null ? mm.getSuggestedMimeType(copy.getName()) : null, user, issue, null, null, Collections.emptyMap(), UtilDateTime.nowTimestamp(), false);
		try {
			ChangeItemBean attachment = JiraManagers.getAttachmentManager().createAttachment(paramsBean);
			// The same issue is passed as both the old and new state, with ISSUE_UPDATED_ID, so
			// the update carries only the attachment change item.
			IssueUpdateBean issueUpdaterBean = new IssueUpdateBean(issue, issue, EventType.ISSUE_UPDATED_ID, CurrentUserHelper.getLoggedInDirectoryUser());
			Collection<ChangeItemBean> changes = new ArrayList<ChangeItemBean>();
			changes.add(attachment);
			issueUpdaterBean.setChangeItems(changes);
			JiraManagers.getIssueUpdater().doUpdate(issueUpdaterBean, true);
		} catch (AttachmentException e) {
			LOG.warn(e.getMessage());
			return false;
		}
		return true;
	}

	@Override
	public String getParams() {
		// Signature text shown for the routine: the URL first, then the issue key.
		return "(url_to_file, issue)";
	}

	@Override
	public SILType<MutableBoolean> getReturnType() {
		return TypeInst.BOOLEAN;
	}
}
