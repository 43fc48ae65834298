/*
 * Converts a cascading-select field value between a Jira map of options and a script string array
 * of at most two entries: the parent option, then the optional child. toJiraValue resolves the
 * strings against the options valid for the issue's field configuration. toSILValue turns the
 * stored options back into strings.
 */
package com.dorrizo.jira.commons.ivm.descriptors;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Descriptor for Jira Cascade Select custom fields.
 */
public class CascadeCFDescriptor extends AbstractCustomFieldDescriptor<Map<String, Option>, KeyableArraySILObject<MutableString>> {

	private static final Log LOG = LogFactory.getLog(CascadeCFDescriptor.class);

	public CascadeCFDescriptor(Issue issue, CustomField customField) {
		super(issue, customField);
	}

	@Override
	public SILType<KeyableArraySILObject<MutableString>> getType() {
		return TypeInst.STRING_ARR;
	}

	@SuppressWarnings ("unchecked")
	@Override
	public Map<String, Option> toJiraValue(SILValue<KeyableArraySILObject<MutableString>> value) {
		// Element 0 names the parent option and element 1 the child. An empty array clears the
		// field by returning null.
		List<String> values = value.toStringArray();
		if (values.size() == 0) {
			return null;
		}

		Map<String, Option> cfValue = new HashMap<String, Option>();
		CustomField cf = getCustomField();
		Issue issue = getIssue();

		// A missing options manager or field configuration gives null with a warning, not an
		// exception.
		OptionsManager om = ComponentAccessor.getOptionsManager();
		if (om == null) {
			LOG.warn(String.format("Could not get Options Manager. No value saved for cf >>%s<< and option >>%s<<", cf.getName(), values.toString()));
			return null;
		}

		FieldConfig relevantConfig = cf.getRelevantConfig(issue);
		if (relevantConfig == null) {
			LOG.warn(String.format("Invalid cf %s(%s) for issue %s", cf.getId(), cf.getName(), (issue != null ? issue.getKey() : null)));
			return null;
		}

		// Any entries after the second are ignored.
		Iterator<String> iter = values.iterator();
		String key = iter.next();
		String childValue = null;
		if (iter.hasNext()) {
			childValue = iter.next();
		}

		// The first parent whose value equals the key wins, and its child is looked up only among
		// that parent's own children. If no child matches, the map holds only the parent. For
		// example, ["Europe","Mars"] with no "Mars" child yields just the parent entry.
		List<Option> options = om.getOptions(relevantConfig);
		for (Option o : options) {
			if (o.getValue().equals(key)) {
				cfValue.put(CascadingSelectCFType.PARENT_KEY, o);

				if (childValue != null) {
					for (Option child : (Collection<Option>) o.getChildOptions()) {
						if (child.getValue().equals(childValue)) {
							cfValue.put("1", child);
							break;
						}
					}
				}
				return cfValue;
			}
		}

		// Reached only when no top-level option matches the key.
		LOG.warn(String.format(
			"Could not find options with values >>%s<< for cf >>%s<< of type >>%s<<",
			values.toString(), cf.getName(), (cf.getCustomFieldType() != null ? cf.getCustomFieldType().getKey() : "unknown")));

		return null;
	}

	/**
	 * Builds the array from each Option's toString(). A missing parent gives an empty string so
	 * the child stays at index 1. The child slot is added only when the map has more than one
	 * entry. For example, {parent: A, "1": B} becomes two strings, while a parent-only map becomes
	 * one.
	 */
	@Override
	public SILValue<KeyableArraySILObject<MutableString>> toSILValue(Map<String, Option> value) {
		List<String> l = new ArrayList<String>();

		if (value != null) {
			if (value.get(CascadingSelectCFType.PARENT_KEY) != null) {
				l.add(value.get(CascadingSelectCFType.PARENT_KEY).toString());
			} else {
				l.add("");
			}

			if (value.size() > 1) {
				if (value.get("1") != null) {
					l.add(value.get("1").toString());
				} else {
					l.add("");
				}
			}

			SILValue<KeyableArraySILObject<MutableString>> ret = SILValueFactory.stringArray(l);
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Created SILValue is >>%s<<", ret));
			}

			return ret;
		}

		// A null map becomes an empty string array, not a null value.
		return SILValueFactory.stringArray();
	}
}
