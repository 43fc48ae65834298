/*
 * Reports where a SIL program is used, as a map from string keys to sets of descriptors built by
 * SilProgramUsageDescriptorFactory. One constructor wraps a ready map. Another resolves a tree
 * name and path to a file, checking that the tree exists, is a SilFileTree and has the node. A
 * third takes a file directly and queries the tree registered as "silprog". Failed checks set
 * error and leave usage null; the class uses the same XML root name as GetSilFileResponse.
 */
package com.dorrizo.jira.plugins.commons.rest.io.responses;

import com.dorrizo.jira.commons.usage.Usage;
import com.dorrizo.jira.commons.usage.response.AbstractSilProgramUsageDescriptor;
import com.dorrizo.jira.commons.usage.response.SilProgramUsageDescriptorFactory;
import com.dorrizo.jira.plugins.commons.rest.io.FileDescriptor;
import com.dorrizo.jira.plugins.commons.rest.io.FileTree;
import com.dorrizo.jira.plugins.commons.rest.io.SilFileTree;
import com.dorrizo.jira.plugins.commons.rest.io.TreeManager;

import java.io.File;
import java.util.Map;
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
public class GetSilFileUsageResponse {
	@XmlElement
	public Map<String, Set<AbstractSilProgramUsageDescriptor>> usage;

	@XmlElement
	public String error;

	/**
	 * Stores the map as given and leaves error null.
	 */
	public GetSilFileUsageResponse(Map<String, Set<AbstractSilProgramUsageDescriptor>> usage) {
		this.usage = usage;
	}

	public GetSilFileUsageResponse(String tree, String path) {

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
		if (fd == null) {
			this.error = String.format("Cannot find node %s", path);
			return;
		}

		// The usage set goes to the factory exactly as returned; no placeholder is added for a
		// null set here.
		Set<Usage> allUsages = sft.getSilUsage(fd.getFile());
		SilProgramUsageDescriptorFactory factory = SilProgramUsageDescriptorFactory.getInstance();
		this.usage = factory.getSilProgramUsageDescriptors(allUsages);
	}

	/**
	 * Only a null file is rejected; the tree under "silprog" is cast straight to SilFileTree, so
	 * it must have been registered as one through TreeManager.addTree before this runs.
	 */
	public GetSilFileUsageResponse(File scriptFile) {

		if (scriptFile == null) {
			this.error = String.format("The file is null");
			return;
		}

		SilFileTree sft = (SilFileTree) TreeManager.getTree("silprog");
		Set<Usage> allUsages = sft.getSilUsage(scriptFile);
		SilProgramUsageDescriptorFactory factory = SilProgramUsageDescriptorFactory.getInstance();
		this.usage = factory.getSilProgramUsageDescriptors(allUsages);
	}
}
