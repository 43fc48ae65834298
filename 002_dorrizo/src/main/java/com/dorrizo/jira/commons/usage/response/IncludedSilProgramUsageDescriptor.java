/*
 * Describes an included-file usage for serialization. The base class sets the type label and
 * intent, then the file name and path are copied from the entry, which must be an IncludedFile.
 * Unlike its siblings, it serializes under its own root element name.
 */
package com.dorrizo.jira.commons.usage.response;

import com.dorrizo.jira.commons.usage.Usage;
import com.dorrizo.jira.commons.usage.type.IncludedFile;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(namespace = "http://jira.dorrizo.com/plugins/jjupin", name = "IncludedSilProgramUsageDescriptor")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class IncludedSilProgramUsageDescriptor  extends AbstractSilProgramUsageDescriptor {

	public IncludedSilProgramUsageDescriptor (Usage silEntry) {		
		super(silEntry);
		
		// Rejects any other kind of Usage before the cast.
		if (!(silEntry instanceof IncludedFile)) {
			throw new IllegalArgumentException("Invalid SIL Entry");
		}
		
		IncludedFile entry = (IncludedFile) silEntry;
		
		this.fileName = entry.getFileName();
		this.filePath = entry.getFilePath();
	}

	@XmlElement
	public String fileName;
	@XmlElement
	public String filePath;

}
