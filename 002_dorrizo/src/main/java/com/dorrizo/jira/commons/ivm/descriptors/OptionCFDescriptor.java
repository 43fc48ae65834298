/*
 * Converts a single-option custom field between a Jira Option and its SIL string text. Reading an
 * option just takes its value text. Writing resolves the text to one of the options already
 * configured for the field, in the configuration that applies to the issue. Each failure on that
 * path returns null: a missing options manager, no applicable configuration, or no matching
 * option. Those three cases log a warning; blank text returns null silently. No new option is
 * created here.
 */
package com.dorrizo.jira.commons.ivm.descriptors;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.ivm.AbstractCustomFieldDescriptor;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OptionCFDescriptor extends AbstractCustomFieldDescriptor<Option, MutableString> {
	private static final Log LOG = LogFactory.getLog(OptionCFDescriptor.class);
	
	public OptionCFDescriptor(Issue iss, CustomField cf) {
		super(iss, cf);
	}

	@Override
	public SILType<MutableString> getType() {
		return TypeInst.STRING;
	}

	@Override
	public Option toJiraValue(SILValue<MutableString> value) {
		// Blank input clears the field: when trimming yields null, null is returned before any
		// manager lookup.
		if (StringUtils.trim(value.toStringValue()) == null) {
			return null;
		}
		
		Issue issue = this.getIssue();
		CustomField cf = this.getCustomField();
		
		OptionsManager om = ComponentAccessor.getOptionsManager();
		
		if (om == null) {
			LOG.warn(String.format("Could not get Options Manager. No value saved for cf >>%s<< and option >>%s<<", 
					cf.getName(), value.toStringValue()));
			return null;
		}
		
		// Options belong to a field configuration, and the one relevant to this issue decides
		// which option set is searched.
		FieldConfig relevantConfig = cf.getRelevantConfig(issue);
		if (relevantConfig == null) {
			LOG.warn(String.format("Invalid cf %s(%s) for issue %s", cf.getId(), cf.getName(), 
					(issue!=null?issue.getKey() : null)));
			return null;
		}
		
		// look up an existing option with the given value
		List<Option> options = om.getOptions(relevantConfig);
		Option op = null;
		for (Option o : options) {
			// Matching compares the untrimmed text with equals, which is case-sensitive, and keeps
			// the first hit. So " High" does not match an option "High".
			if (o.getValue().equals(value.toStringValue())) {
				op = o;
				break;
			}
		}

		if (op != null) {
			return op;
		}
		
		LOG.warn(String.format("Could not find option with value >>%s<< for cf >>%s<< of type >>%s<<",
				value.toStringValue(), cf.getName(), (cf.getCustomFieldType()!=null ? cf.getCustomFieldType().getKey(): "unknown")));
		
		return null;
	}

	@Override
	public SILValue<MutableString> toSILValue(Option value) {
		// A null option becomes the no-argument SIL string value rather than null.
		return value != null ? SILValueFactory.string(value.getValue()) : SILValueFactory.string();
	}

}
