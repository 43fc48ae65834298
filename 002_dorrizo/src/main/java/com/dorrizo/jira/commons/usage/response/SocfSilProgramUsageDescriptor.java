/*
 * Describes a custom-field configuration usage, using the fixed TYPE label instead of a translated
 * program type.
 */
package com.dorrizo.jira.commons.usage.response;

import com.dorrizo.jira.commons.usage.Usage;

public class SocfSilProgramUsageDescriptor extends AbstractSilProgramUsageDescriptor {

	public String intent;
	public String name; 
	
	public static final String TYPE = "KCF Pro Custom Field Config";

	public SocfSilProgramUsageDescriptor(Usage silEntry) {
		super(silEntry, TYPE);
		this.intent = silEntry.getIntent();
	}

}
