/*
 * Wraps a descriptor so that its children list holds only directories, each wrapped again so the
 * filter holds at every depth. A null child list is passed through as null.
 */
package com.dorrizo.jira.plugins.commons.rest.io;

import java.util.ArrayList;
import java.util.List;

public class DirectoriesOnlyFileDescriptor extends FileDescriptorDecorator {

	public DirectoriesOnlyFileDescriptor(FileDescriptor fileDescriptor) {
		super(fileDescriptor);
	}
	
	@Override
	public List<FileDescriptor> getChildren() {
		List<FileDescriptor> cns = fd.getChildren();
		if (cns == null) {
			return null;
		}
		List<FileDescriptor> ret = new ArrayList<FileDescriptor>();
		for (FileDescriptor fd : cns) {
			if (fd.isDirectory()) {
				ret.add(new DirectoriesOnlyFileDescriptor(fd));
			}
		}
		return ret;
	}
}
