/*
 * Converts a multi-version custom field between Jira's collection of Version objects and a SIL
 * string array of version names. toSILValue maps each version to its name. toJiraValue goes the
 * other way, resolving each name among the versions of the issue's own project, so the same name
 * can resolve differently for issues in different projects. Names with no matching version are
 * logged and dropped rather than failing the conversion.
 */
package com.dorrizo.jira.commons.ivm.descriptors;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.version.Version;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.jira.commons.ivm.AbstractCustomFieldDescriptor;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MultiVersionCFDescriptor extends AbstractCustomFieldDescriptor<Collection<Version>, 
		KeyableArraySILObject<MutableString>> {
	private static final Log LOG = LogFactory.getLog(MultiVersionCFDescriptor.class);
	
	public MultiVersionCFDescriptor(Issue iss, CustomField cf) {
		super(iss, cf);
	}

	@Override
	public SILType<KeyableArraySILObject<MutableString>> getType() {
		return TypeInst.STRING_ARR;
	}

	@Override
	public List<Version> toJiraValue(SILValue<KeyableArraySILObject<MutableString>> value) {
		List<String> versionNames = value.toStringArray();
		
		// A null name list yields an empty list rather than null, so both paths of this method
		// return a list callers can iterate.
		if (versionNames == null) {
			return new ArrayList<>();
		}
		
		List<Version> versions = new ArrayList<Version>(versionNames.size());
		
		// search for versions
		for (String name : versionNames) {
			// The lookup is by the issue's project id and the name. For example, names ["1.0",
			// "9.9"] where only 1.0 exists in that project give a one-element list plus a warning
			// for 9.9.
			Version v = JiraManagers.getVersionManager().getVersion(this.getIssue().getProjectObject().getId(), name);

			if (v != null) {
				versions.add(v);
			} else {
				LOG.warn(String.format("No such version >>%s<<", name));
			}
		}
		
		return versions;
	}
	
	@Override
	public SILValue<KeyableArraySILObject<MutableString>> toSILValue(Collection<Version> value) {
		// A null collection maps to the no-argument string array value instead of a null SIL
		// value.
		if (value == null) {
			return SILValueFactory.stringArray();
		}
		
		List<String> versionNames = new ArrayList<String>(value.size());
		
		for (Version version : value) {
			versionNames.add(version.getName());
		}
		
		return SILValueFactory.stringArray(versionNames);
	}
}
