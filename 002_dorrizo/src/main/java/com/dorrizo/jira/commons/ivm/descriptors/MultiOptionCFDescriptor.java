/*
 * Converts a multi-select field between a Jira list of options and a script array of option
 * values. Writing resolves the strings against the options valid for the issue's field
 * configuration, and reading lists each option's value.
 */
package com.dorrizo.jira.commons.ivm.descriptors;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.jira.commons.ivm.AbstractCustomFieldDescriptor;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Descriptor for Jira multi option custom field
 *
 */
public class MultiOptionCFDescriptor extends AbstractCustomFieldDescriptor<List<Option>, KeyableArraySILObject<MutableString>> {

	private static final Log LOG = LogFactory.getLog(MultiOptionCFDescriptor.class);

	public MultiOptionCFDescriptor(Issue issue, CustomField customField) {
		super(issue, customField);
	}

	@Override
	public SILType<KeyableArraySILObject<MutableString>> getType() {
		return TypeInst.STRING_ARR;
	}

	@Override
	public List<Option> toJiraValue(SILValue<KeyableArraySILObject<MutableString>> value) {
		List<String> vals = value.toStringArray();
		List<Option> ret = new ArrayList<Option>(vals.size());
		if (vals != null) {
			CustomField cf = getCustomField();
			Issue issue = getIssue();

			// A missing options manager or field configuration gives null with a warning. That
			// differs from the empty list returned when nothing matches.
			OptionsManager om = ComponentAccessor.getOptionsManager();
			if (om == null) {
				LOG.warn(String.format("Could not get Options Manager. No value saved for cf >>%s<< and option >>%s<<", cf.getName(), value.toStringValue()));
				return null;
			}

			FieldConfig relevantConfig = cf.getRelevantConfig(issue);
			if (relevantConfig == null) {
				LOG.warn(String.format("Invalid cf %s(%s) for issue %s", cf.getId(), cf.getName(), (issue != null ? issue.getKey() : null)));
				return null;
			}

			// The result follows the order of the configured options, not of the input. Unknown
			// strings are dropped, and repeated strings add the option once. For example,
			// ["B","A","X"] against options A, B, C yields [A, B].
			List<Option> validOptions = om.getOptions(relevantConfig);
			for (Option o : validOptions) {
				if (vals.contains(o.getValue())) {
					ret.add(o);
				}
			}
		}

		return ret;
	}

	@Override
	public SILValue<KeyableArraySILObject<MutableString>> toSILValue(List<Option> value) {
		// A null or empty list becomes an empty array.
		if (value == null || value.isEmpty()) {
			return SILValueFactory.stringArray();
		}

		List<String> res = new ArrayList<String>(value.size());
		for (Option option : value) {
			// Uses getValue(), the same property toJiraValue matches on, so the strings read here
			// can be written back unchanged.
			res.add(option.getValue());
		}

		return SILValueFactory.stringArray(res);
	}
}
