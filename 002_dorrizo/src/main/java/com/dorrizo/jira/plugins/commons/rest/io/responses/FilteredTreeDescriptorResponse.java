/*
 * Builds a tree listing filtered by a name fragment. It resolves the named tree and the node at
 * path, then walks that node depth-first, keeping every directory and each file whose name
 * contains the fragment, ignoring case. Results go into the inherited files array and failures
 * into the inherited error field.
 */
package com.dorrizo.jira.plugins.commons.rest.io.responses;

import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.plugins.commons.rest.io.FileDescriptor;
import com.dorrizo.jira.plugins.commons.rest.io.FileTree;
import com.dorrizo.jira.plugins.commons.rest.io.TreeManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FilteredTreeDescriptorResponse extends TreeDescriptorResponse {
	private static final Log LOG = LogFactory.getLog(FilteredTreeDescriptorResponse.class);

	public FilteredTreeDescriptorResponse(String tree, String path, String name) {
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Buiding response for tree >>%s<<, path >>%s<<", tree, path));
		}

		FileTree ft = TreeManager.getTree(tree);
		if (null == ft) {
			String msg = String.format("No such tree >>%s<<", tree);
			LOG.error(msg);
			this.error = msg;
			return;
		}

		FileDescriptor fd = ft.getTree(path);
		// The name is lowercased once here so filterByName only lowercases file names; a name that
		// is null after trimming keeps every file.
		name = StringUtils.trim(name);
		List<TreeLevelDescriptor> fileList = filterByName(fd, name != null ? name.toLowerCase() : null);

		files = fileList.toArray(new TreeLevelDescriptor[fileList.size()]);
	}

	/**
	 * Pre-order recursion adds a directory before its descendants, so parents come before
	 * children; e.g. fragment "mail" over directory d holding Mail.txt and x.txt yields d,
	 * Mail.txt. A null node yields an empty list.
	 */
	private List<TreeLevelDescriptor> filterByName(FileDescriptor fd, String name) {
		List<TreeLevelDescriptor> filteredFiles = new ArrayList<TreeLevelDescriptor>();

		if (null == fd) {
			return filteredFiles;
		}

		if (!fd.isDirectory()) {
			if (null == name || fd.getCsName().toLowerCase().contains(name)) {
				filteredFiles.add(new TreeLevelDescriptor(fd));
			}
		} else {
			filteredFiles.add(new TreeLevelDescriptor(fd));

			List<FileDescriptor> childrenList = fd.getChildren();
			for (FileDescriptor fileDesc : childrenList) {
				filteredFiles.addAll(filterByName(fileDesc, name));
			}
		}

		return filteredFiles;

	}
}
