/*
 * Reports whether the field named by the single string argument received a non-empty value on the
 * issue held in the routine context. The issue is read from the context's "issue" meta
 * information, and the routine throws when it is absent. The key is normalized twice: first
 * through the fixed shorthand table, then through the custom field alias registry. The result is
 * looked up among the issue's modified fields. The one exception is "comment", which is read from
 * the submitted request parameters instead.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.issue.MutableIssue;
import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.ivm.CustomFieldDescriptorRegistry;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webwork.action.ActionContext;

public class VerifyInputOnFieldRoutine extends AbstractRoutine<MutableBoolean> {
	private static final Log LOG = LogFactory.getLog(VerifyInputOnFieldRoutine.class);

	private static SILType[] types = { TypeInst.STRING };

	//This holds user defined keys to standrad Jira keys
	//We're converting all input to the standard one
	private static final Map<String, String> translationTable;
	static {
		Map<String, String> m = new HashMap<String, String>();

		//translate inputs
		m.put("attachments", "attachment");
		m.put("attach", "attachment");
		m.put("securityLevel", "security");
		m.put("securityLevelId", "security");
		m.put("desc", "description");
		m.put("env", "environment");
		m.put("dueDate", "duedate");
		m.put("due", "duedate");

		// Wrapped as unmodifiable because the static map is shared by every instance and call;
		// lookups are exact and case-sensitive, so "Desc" is not translated.
		translationTable = Collections.unmodifiableMap(m);

	}

	public VerifyInputOnFieldRoutine(String name) {
		super(name, types, false);
	}

	protected SILValue<MutableBoolean> executeRoutine(SILContext ctx, List<SILValue> params) {
		MutableIssue issue = (MutableIssue) ctx.getMetaInformation("issue");
		// Without an issue in the context there is nothing to inspect, so this is a hard error
		// rather than a false result.
		if (issue == null) {
			String msg = String.format("The %s routine can only be used in validators"
					+ "and some postfunctions (initial, the very first).", this.getName());
			LOG.error(msg);
			throw new SILException(msg);
		}

		// Default boolean, returned unchanged only by the blank-key branch below.
		SILValue<MutableBoolean> ret = SILValueFactory.bool();
		String key = params.get(0).toStringValue();

		// Runs before the key is validated and dumps every single-value request parameter, so it
		// also fires for calls that then fail.
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Modified fields: %s", issue.getModifiedFields().keySet()));

			String msg = "";
			for (Object k : ActionContext.getSingleValueParameters().keySet()) {
				msg = msg.concat(String.format("%s = %s, ", k, ActionContext.getSingleValueParameters().get(k)
						.toString()));
			}
			LOG.debug(msg);
		}

		// A missing key is only logged; the call returns the default boolean instead of throwing.
		if (StringUtils.trim(key) == null) {
			String msg = "Cannot check the input for a null issue.";
			LOG.error(msg);
			return ret;
		}

		key = translateToStandardKeys(key);
		// The comment is not tracked in the issue's modified fields, so its presence is judged
		// from the raw "comment" request parameter after trimming.
		if (StringUtils.trim(key).equals("comment")) {
			return SILValueFactory.bool(StringUtils.trim((String) ActionContext.getSingleValueParameters().get("comment")) != null);
		}

		// The registry alias takes precedence over the table result when it is non-blank, so a
		// shorthand can map onward to a registered field key.
		String aliased = CustomFieldDescriptorRegistry.getAlias(key);
		if (StringUtils.trim(aliased) != null) {
			key = aliased;
		}

		// No modified-fields map, no entry for the key, or a null new value all count as "not
		// provided".
		if (issue.getModifiedFields() == null || issue.getModifiedFields().get(key) == null
				|| issue.getModifiedFields().get(key).getNewValue() == null) {
			return SILValueFactory.bool(false);
		}

		return SILValueFactory.bool(!isNullOrEmpty(issue.getModifiedFields().get(key).getNewValue()));
	}

	/**
	 * Unknown keys pass through unchanged, e.g. "desc" becomes "description" while "summary" stays
	 * "summary".
	 */
	private String translateToStandardKeys(String key) {
		String k = translationTable.get(key);
		return k == null ? key : k;
	}

	/**
	 * Arrays and Iterables count as empty when they have no non-null element, so [null, null]
	 * gives true. Any other non-null object, even an empty string, counts as non-empty and gives
	 * false.
	 */
	private boolean isNullOrEmpty(Object list) {
		if (list == null) {
			return true;
		}

		if (list.getClass().isArray()) {
			for (Object o : (Object[]) list) {
				if (o != null)
					return false;
			}
		} else if (list instanceof Iterable) {
			for (Object o : (Iterable) list) {
				if (o != null)
					return false;
			}
		} else {
			return false;
		}

		return true;
	}

	public String getParams() {
		return "(\"field\")";
	}

	public SILType<MutableBoolean> getReturnType() {
		return TypeInst.BOOLEAN;
	}
}
