package com.dorrizo.jira.plugins.commons.rest.io;

import java.io.File;
import java.util.List;

public interface FileDescriptor {
	/**
	 * @return the file associated with the descriptor or null, if this is a static node.
	 */
	public File getFile();
	public List<FileDescriptor> getChildren();
	
	/**
	 * Simple name of the descriptor.
	 */
	public String getFilename();
	public boolean isDirectory();
	/**
	 * Name used when referring to the file/folder from client code.
	 */
	public String getCsName();
	
	/**
	 * Changes the name used by client code.
	 */
	public void setCsName(String name);
	public String getCsPath();
	public FileDescriptor getParent();
	
	/**
	 * Change the file associated with this file descriptor.
	 */
	public void setFile(File file);
	public void expireChildren();
	public FileDescriptor getChild(File f);
	public boolean isGenerated();
}
