/*
 * Lists one level of a named tree: the direct children of the node at path, or the tree's roots
 * after a refresh when path is blank. FilteredTreeDescriptorResponse extends this class through
 * the no-argument constructor and fills files and error itself. A missing tree, a missing node or
 * a thrown exception sets error and leaves files null.
 */
package com.dorrizo.jira.plugins.commons.rest.io.responses;

import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.plugins.commons.rest.io.FileDescriptor;
import com.dorrizo.jira.plugins.commons.rest.io.FileTree;
import com.dorrizo.jira.plugins.commons.rest.io.TreeManager;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@XmlRootElement(namespace = "http://jira.dorrizo.com/plugins/jjupin", name = "TreeDescriptorResponse")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class TreeDescriptorResponse {
	private static final Log LOG = LogFactory.getLog(TreeDescriptorResponse.class);

	@XmlElement
	public TreeLevelDescriptor[] files;

	@XmlElement
	public String error;

	/**
	 * For subclasses that fill files and error themselves.
	 */
	public TreeDescriptorResponse() {
	}

	public TreeDescriptorResponse(String tree, String path) {
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Buiding response for tree >>%s<<, path >>%s<<", tree, path));
		}

		try {
			FileTree ft = TreeManager.getTree(tree);

			if (ft == null) {
				this.error = String.format("No such tree >>%s<<", tree);
				return;
			}

			List<TreeLevelDescriptor> files = new ArrayList<TreeLevelDescriptor>();
			// The trimmed value only chooses the branch; the lookup below uses path as given.
			if (StringUtils.trim(path) != null) {
				FileDescriptor node = ft.getTree(path);
				if (node == null) {
					this.error = String.format("No such path >>%s<<", path);
					return;
				}
				// Only direct children are listed, not their descendants.
				for (FileDescriptor fd : node.getChildren()) {
					files.add(new TreeLevelDescriptor(fd));
				}
			} else {
				// The tree is refreshed only for a root-level request; child listings use the tree
				// as it stands.
				ft.refresh();
				for (FileDescriptor fd : ft.getTree()) {
					files.add(new TreeLevelDescriptor(fd));
				}
			}

			// The local list shadows the field, which is assigned only here, after every step has
			// succeeded.
			this.files = files.toArray(new TreeLevelDescriptor[files.size()]);
		} catch (Exception ex) {
			LOG.error("Problem building the tree", ex);
			this.error = ex.getMessage();
		}
	}
}
