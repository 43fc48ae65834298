/*
 * Extends the file-content response for SIL program trees. After the parent constructor has set
 * text and timestamp, or an error, it looks the tree up again and requires it to be a SilFileTree.
 * It then adds the places where the program is used and the file's path. Each Usage becomes one
 * SilProgramUsageDescriptor.
 */
package com.dorrizo.jira.plugins.commons.rest.io.responses;

import com.dorrizo.jira.commons.usage.Usage;
import com.dorrizo.jira.plugins.commons.rest.io.FileDescriptor;
import com.dorrizo.jira.plugins.commons.rest.io.FileTree;
import com.dorrizo.jira.plugins.commons.rest.io.SilFileTree;
import com.dorrizo.jira.plugins.commons.rest.io.TreeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace = "http://jira.dorrizo.com/plugins/jjupin", name = "GetSilFileResponse")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class GetSilFileResponse extends GetFileResponse {
  @XmlElement
  public SilProgramUsageDescriptor[] usage;

  @XmlElement
  public String filename;

  public GetSilFileResponse(String tree, String path) {
    super(tree, path);

    // The checks below run after the parent's, so an early return here overwrites whatever error
    // the parent set; e.g. a non-SIL tree reports "No such SIL tree" even when the text was read.
    FileTree ft = TreeManager.getTree(tree);

    if (ft == null) {
      this.error = String.format("No such tree >>%s<<", tree);
      return;
    }

    if (!(ft instanceof SilFileTree)) {
      this.error = String.format("No such SIL tree >>%s<<", tree);
      return;
    }

    SilFileTree sft = (SilFileTree) ft;
    FileDescriptor fd = sft.getTree(path);
    // the missing node error was already set by the parent constructor
    if (fd == null) {
      return;
    }

    List<SilProgramUsageDescriptor> usages = new ArrayList<SilProgramUsageDescriptor>();
    Set<Usage> allUsages = sft.getSilUsage(fd.getFile());
    if (null != allUsages) {
      for (Usage e : allUsages) {
        usages.add(new SilProgramUsageDescriptor(e));
      }
    } else {
      // A null usage set still yields a one-element array whose fields are all null, while an
      // empty set yields an empty array.
      usages.add(new SilProgramUsageDescriptor());
    }

    this.usage = usages.toArray(new SilProgramUsageDescriptor[usages.size()]);
    // getPath returns the path in the form the File was built with, which is not necessarily
    // absolute.
    this.filename = fd.getFile().getPath();
  }
}
