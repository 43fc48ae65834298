package com.dorrizo.jira.plugins.jjupin.ui.viewer;

import com.dorrizo.jira.plugins.jjupin.sil.SilCondition;
import com.dorrizo.jira.plugins.jjupin.sil.SilPostFunction;
import com.dorrizo.jira.plugins.jjupin.sil.SilValidator;
import com.dorrizo.jira.plugins.jjupin.utils.SilProgramsHelper;

import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Describes the plugin's own conditions, validators and post functions (CVP) in the workflow viewer:
 * the kind, the SIL program's name and its file, from the descriptor's arguments.
 */
public enum CVPFormatter {

	CONDITION("SIL Condition", SilCondition.class.getName(), SilProgramsHelper.OLD_CONDITION_CLASS_NAME),
	VALIDATOR("SIL Validator", SilValidator.class.getName(), SilProgramsHelper.OLD_VALIDATOR_CLASS_NAME),
	POST_FUNCTION("SIL Post Function", SilPostFunction.class.getName(), SilProgramsHelper.OLD_POSTFUNCTION_CLASS_NAME);

	private final String label;
	private final String className;
	private final String oldClassName;

	private CVPFormatter(String label, String className, String oldClassName) {
		this.label = label;
		this.className = className;
		this.oldClassName = oldClassName;
	}

	/**
	 * @return the formatter of the descriptor's class, or null when it is not one of the plugin's
	 */
	public static CVPFormatter getByName(String className) {
		for (CVPFormatter f : values()) {
			if (f.className.equals(className) || f.oldClassName.equals(className)) {
				return f;
			}
		}
		return null;
	}

	@SuppressWarnings("rawtypes")
	public String format(Map args) {
		return String.format("%s <b>%s</b> (%s)", label, escape(args.get("silname")), escape(args.get("silfilename")));
	}

	private static String escape(Object value) {
		return value == null ? "" : StringEscapeUtils.escapeHtml(value.toString());
	}
}
