/*
 * Maps a field holding project components to and from a script array of component names. Names are
 * resolved within the project of the descriptor's issue.
 */
package com.dorrizo.jira.commons.ivm.descriptors;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.ivm.AbstractCustomFieldDescriptor;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Descriptor for jira components array.
 *
 */
public class ComponentsCFDescriptor extends AbstractCustomFieldDescriptor<Collection<ProjectComponent>, KeyableArraySILObject<MutableString>> {

	public ComponentsCFDescriptor(Issue issue, CustomField customField) {
		super(issue, customField);
	}

	@Override
	public SILType<KeyableArraySILObject<MutableString>> getType() {
		return TypeInst.STRING_ARR;
	}

	@Override
	public Collection<ProjectComponent> toJiraValue(SILValue<KeyableArraySILObject<MutableString>> value) {
		// A null script value gives null. An empty array gives an empty collection.
		if (value.isNull()) {
			return null;
		}

		Collection<ProjectComponent> components = new ArrayList<ProjectComponent>(value.size());
		Issue issue = getIssue();
		// The lookup is limited to the issue's project, so a component of the same name in another
		// project is never picked.
		long projectId = issue.getProjectObject().getId();
		ProjectComponentManager projectComponentManager = ComponentAccessor.getProjectComponentManager();
		// Each name is trimmed before lookup, and names with no match are dropped without warning.
		// For example, [" UI ", "Nope"] yields only the UI component if "Nope" does not exist.
		for (SILValue v : value) {
			ProjectComponent pc = projectComponentManager.findByComponentName(projectId, StringUtils.trim(v.toStringValue()));
			if (pc != null) {
				components.add(pc);
			}
		}
		return components;
	}

	@Override
	public SILValue<KeyableArraySILObject<MutableString>> toSILValue(Collection<ProjectComponent> value) {
		// A null collection becomes an empty array.
		if (value == null) {
			return SILValueFactory.stringArray();
		}

		// Names keep the collection's iteration order.
		List<String> componentNames = new ArrayList<String>(value.size());
		for (ProjectComponent component : value) {
			componentNames.add(component.getName());
		}

		return SILValueFactory.stringArray(componentNames);
	}
}
