/*
 * Lists the root nodes of a named tree and passes each one to TreeLevelDescriptor together with
 * the requested path and a flag. The flag is false only when the path lies below that root's file.
 * Any exception during the build is logged and its message returned as the error.
 */
package com.dorrizo.jira.plugins.commons.rest.io.responses;

import com.dorrizo.jira.plugins.commons.rest.io.FileDescriptor;
import com.dorrizo.jira.plugins.commons.rest.io.FileTree;
import com.dorrizo.jira.plugins.commons.rest.io.TreeManager;

import java.io.File;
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

@XmlRootElement(namespace = "http://jira.dorrizo.com/plugins/jjupin", name = "SubTreeDescriptorResponse")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class SubTreeDescriptorResponse {
  private static final Log LOG = LogFactory.getLog(SubTreeDescriptorResponse.class);

  /**
   * Root descriptors in the tree's order; null when the tree is missing.
   */
  @XmlElement
  public List<TreeLevelDescriptor> files;

  @XmlElement
  public String error;

  public SubTreeDescriptorResponse(String tree, String path) {
    if (LOG.isDebugEnabled()) {
      LOG.debug(String.format("Buiding response for tree >>%s<<", tree));
    }

    try {
      FileTree ft = TreeManager.getTree(tree);

      if (ft == null) {
        this.error = String.format("No such tree >>%s<<", tree);
        return;
      }

      List<FileDescriptor> fdList = ft.getTree();
      files = new ArrayList<TreeLevelDescriptor>();
      for (FileDescriptor fileDesc : fdList) {
        // The trailing separator keeps sibling prefixes apart: root /a matches /a/b.txt but
        // not /ab/c.txt.
        String pathToCompare = fileDesc.getFile() != null ? fileDesc.getFile().getAbsolutePath() + File.separator : null;
        // The flag is true for a null path, a root without a file, or a path outside the root; a
        // path equal to the root itself also gets true, since it lacks the trailing separator. The
        // path must use the same absolute form as getAbsolutePath to match.
        if (path == null || pathToCompare == null || !path.startsWith(pathToCompare)) {
          files.add(new TreeLevelDescriptor(fileDesc, true, path));
        } else {
          files.add(new TreeLevelDescriptor(fileDesc, false, path));
        }
      }
    } catch (Exception ex) {
      LOG.error("Problem building the tree", ex);
      this.error = ex.getMessage();
    }
  }
}
