/*
 * Reads the whole text of one file in a registered tree and returns it with the file's
 * last-modified time, or an error message instead. The constructor checks in order that the tree
 * exists, that the path resolves without a TreeException, that the node exists and that it is not
 * a directory. The first check that fails sets error and returns, leaving text null and timestamp
 * zero. Subclasses run this constructor first and then add their own fields.
 */
package com.dorrizo.jira.plugins.commons.rest.io.responses;

import com.dorrizo.common.util.FileUtils;
import com.dorrizo.jira.plugins.commons.rest.io.FileDescriptor;
import com.dorrizo.jira.plugins.commons.rest.io.FileTree;
import com.dorrizo.jira.plugins.commons.rest.io.TreeException;
import com.dorrizo.jira.plugins.commons.rest.io.TreeManager;
import com.dorrizo.sil.config.SilConfigurationProvider;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@XmlRootElement(namespace = "http://jira.dorrizo.com/plugins/jjupin", name = "GetFileResponse")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class GetFileResponse {
  private static final Log LOG = LogFactory.getLog(GetFileResponse.class);

  @XmlElement
  public String text;

  @XmlElement
  public long timestamp;

  @XmlElement
  public String error;

  public GetFileResponse(String tree, String path) {
    FileTree ft = TreeManager.getTree(tree);

    if (ft == null) {
      this.error = String.format("No such tree >>%s<<", tree);
      return;
    }

    FileDescriptor fd;

    try {
      // A TreeException from path resolution is turned into the error text instead of propagating.
      fd = ft.getTree(path);
    } catch (TreeException e) {
      this.error = e.getMessage();
      return;
    }

    if (fd == null) {
      this.error = String.format("Cannot find node %s", path);
      return;
    }

    if (fd.isDirectory()) {
      String msg = String.format("Cannot get text for %s. It is a directory.", fd.getCsName());
      LOG.error(msg);
      this.error = msg;
      return;
    }

    // The file is decoded with the charset from SilConfigurationProvider, not the platform
    // default; try-with-resources closes the reader on every exit.
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fd.getFile()), SilConfigurationProvider.getCharset()));) {
      StringWriter writer = new StringWriter();

      FileUtils.copy(reader, writer);
      this.text = writer.toString();

      // Set after the copy, so the timestamp is filled only when the read succeeded.
      timestamp = fd.getFile().lastModified();
    } catch (FileNotFoundException e) {
      String msg = String.format("Cannot find file %s", fd.getCsName());
      LOG.error(msg, e);
      this.error = msg;
    } catch (IOException e) {
      LOG.error(e.getMessage(), e);
      this.error = e.getMessage();
    }
  }
}
