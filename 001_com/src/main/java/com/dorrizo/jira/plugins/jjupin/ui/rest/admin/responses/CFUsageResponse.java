/*
 * Carries a custom field's usage for JAXB: its id, name, aliases, the screens keyed by Long, the
 * projects map and a project-scope string. Public fields are bound through
 * XmlAccessType.PUBLIC_MEMBER and written in alphabetical order, so field order here does not
 * affect output.
 */
package com.dorrizo.jira.plugins.jjupin.ui.rest.admin.responses;

import com.dorrizo.jira.plugins.jjupin.ui.rest.CFUsageRestService;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@XmlRootElement(namespace = "http://jira.dorrizo.com/plugins/jjupin", name = "CFUsageResponse")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
public class CFUsageResponse {
	private static final Log LOG = LogFactory.getLog(CFUsageResponse.class);
	
	@XmlElement
	public String customFieldId;
	@XmlElement
	public String customFieldName;
	@XmlElement
	public List<String> aliases;
	@XmlElement
	public Map<Long, String> screens;
	@XmlElement
	public Map<String, String> projects;
	@XmlElement
	public String projectsType;
	
	/**
	 * JAXB needs a no-argument constructor to create the object when unmarshalling; every field
	 * stays null.
	 */
	public CFUsageResponse() {
		
	}
	
	/**
	 * The lists and maps are kept as the same references passed in, so later changes by the caller
	 * show up in the response.
	 */
	public CFUsageResponse(String customFieldId, String customFieldName, List<String> aliases, Map<Long, String> screens, Map<String, String> projects, CFUsageRestService.ProjectsType projectsType) {
		this.customFieldId = customFieldId;
		this.customFieldName = customFieldName;
		this.aliases = aliases;
		this.screens = screens;
		this.projects = projects;
		// The enum is reduced to the string it returns from getProjectsType; a null type stays
		// null instead of throwing.
		this.projectsType = projectsType == null ? null : projectsType.getProjectsType();
	}
	
	@Override
	public String toString() {
		// Lists every field except projectsType.
		return "CFUsageResponse [customFieldId=" + customFieldId + ", customFieldName=" + customFieldName + ", aliases=" + aliases + ", screens=" + screens + ", projects="
				+ projects + "]";
	}
	
	
}
