/*
 * Takes a multipart POST with a tree name, a folder path and one file, and writes the file into
 * that tree at the path. The reply is an HTML script block that calls window.parent.fmAfterUpload
 * with one string: empty on success, otherwise an error message. Before anything is written, the
 * client file name is cut to its base name, the path is refused if it holds a ".." segment, and
 * the tree must be known to TreeManager; makeFile then gives the target file.
 */
package com.dorrizo.jira.plugins.jjupin.ui.rest.admin;

import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.plugins.commons.rest.io.FileDescriptor;
import com.dorrizo.jira.plugins.commons.rest.io.FileTree;
import com.dorrizo.jira.plugins.commons.rest.io.TreeManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servlet that uploads a file into one of the file trees
 */
public class FileUploadServlet extends HttpServlet {

	private static final long serialVersionUID = 8213743470877027998L;

	private static final Log LOG = LogFactory.getLog(FileUploadServlet.class);

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		PrintWriter out = resp.getWriter();
		// The call is opened before any check, so each exit path below prints its message argument
		// and closes the script block.
		out.print("<script type=\"text/javascript\">window.parent.fmAfterUpload(");

		if (!ServletFileUpload.isMultipartContent(req)) { // test if the request
															// parameter is
															// multipart form
															// data
			String msg = "Request is not multipart form data. Aborting.";
			out.println("'" + msg + "');</script>)");
			LOG.error(msg);
			return;
		}

		FileItemFactory factory = new DiskFileItemFactory();
		ServletFileUpload upload = new ServletFileUpload(factory);
		List<FileItem> items = null;
		try {
			items = upload.parseRequest(req);
		} catch (FileUploadException e) {
			out.println("'" + escapeJs(e.getMessage()) + "');</script>)");
			LOG.error("Error", e);
			return;
		}

		if (items == null) {
			return;
		}

		Iterator<FileItem> iter = items.iterator();
		FileItem fipath = null;
		FileItem file = null;
		FileItem fitree = null;

		// Field names must match exactly; a repeated field keeps its last value, and other fields
		// are ignored.
		while (iter.hasNext()) {
			FileItem item = iter.next();
			if ( item.getFieldName().equals("tree") ) {
				fitree = item;
				continue;
			}
			if (item.getFieldName().equals("path")) {
				fipath = item;
				continue;
			}
			if (item.getFieldName().equals("fileUpload")) {
				file = item;
			}
		}

		if (fipath == null || file == null || fitree == null || StringUtils.trim(fipath.getString()) == null) {
			String msg = "Cannot retieve all necessary parameters. Aborting.";
			out.println("'" + msg + "');</script>)");
			LOG.error(msg);
			return;
		}
		
		String tree = fitree.getString();
		String path = fipath.getString();
		// The folder part of the client name is dropped, so "C:\docs\a.sil" is stored as "a.sil".
		String fileName = baseName(file.getName());
		if (fileName == null || hasParentSegment(path)) {
			String msg = "Invalid file name or path. Aborting.";
			out.println("'" + msg + "');</script>)");
			LOG.error(msg);
			return;
		}
		// For example, path "lib" and file "a.sil" give the tree path "lib/a.sil".
		path = path.concat("/").concat(fileName);
		
		FileTree ft = TreeManager.getTree(tree);
		if ( ft == null ) {
			String msg = String.format("No such tree >>%s<<", tree);
			out.println("'" + escapeJs(msg) + "');</script>)");
			LOG.error( msg );
			return;
		}

		try {
			FileDescriptor fd = ft.makeFile(path);
			file.write(fd.getFile()); // will overwrite existing!
			out.println("'');</script>)");
		} catch (Exception e) {
			out.println("'" + escapeJs(e.getMessage()) + "');</script>)");
			LOG.error("Error.", e);
		}
	}

	/**
	 * Returns the last name element of an uploaded file name, or null if there is none.
	 */
	private static String baseName(String name) {
		if (name == null) {
			return null;
		}
		// Both separators are checked: for "dir/sub\x.sil" the last '/' is at 3 and the last '\'
		// at 7, so the base starts at 8 and is "x.sil"; with no separator, -1 + 1 gives 0 and the
		// whole name is kept.
		String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		// A blank name, "." or ".." would point at the folder itself or its parent, so these give
		// null.
		if (base.trim().length() == 0 || ".".equals(base.trim()) || "..".equals(base.trim())) {
			return null;
		}
		return base;
	}

	/**
	 * Tells whether a tree path contains a parent folder reference.
	 */
	private static boolean hasParentSegment(String path) {
		// Both '/' and '\' split the path, and segments are trimmed, so "a\ .. \b" gives "a", " ..
		// ", "b" and returns true.
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment.trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Makes a text safe for use inside a single-quoted JavaScript string in an HTML script block.
	 */
	private static String escapeJs(String s) {
		// An exception message may be null; it is printed as the text "null".
		if (s == null) {
			return "null";
		}
		// Backslashes are doubled first so the backslashes added by later replacements stay
		// single; '<' and '>' become \x3C and \x3E so a message cannot end the script block.
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n")
				.replace("\r", "\\r").replace("<", "\\x3C").replace(">", "\\x3E");
	}

}
