/*
 * Implements a script routine that queues a set value action for one field, with an optional flag
 * that asks for a change trigger. The value may be a single value or an array, and executeRoutine
 * checks which at run time to choose the data key. A null field is logged and queues nothing. The
 * action is stored in LocalReturnStore for the current HTTP session.
 */
package com.dorrizo.jira.plugins.jjupin.livevalidator.routines;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.plugins.jjupin.livevalidator.FieldAction;
import com.dorrizo.jira.plugins.jjupin.livevalidator.FieldActionType;
import com.dorrizo.jira.plugins.jjupin.livevalidator.LocalReturnStore;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LiveFieldSetValueRoutine extends AbstractRoutine<MutableString> {

	private static final Log LOG = LogFactory.getLog(LiveFieldSetValueRoutine.class);
	/**
	 * The value slot holds null rather than a type, and executeRoutine inspects the value itself
	 * to tell arrays from single values; the flag is an optional third argument.
	 */
	public static final SILType[][] TYPES = {
			{TypeInst.STRING, null},
			{TypeInst.STRING, null, TypeInst.BOOLEAN}
	};
	private static final SILType<MutableString> RETURN_TYPE = TypeInst.STRING;

	@SuppressWarnings("rawtypes")
	public LiveFieldSetValueRoutine(String name) {
		super(name, TYPES, false);
	}

	@Override
	protected SILValue<MutableString> executeRoutine(SILContext ctx, List<SILValue> params) {
		String field = StringUtils.trim(params.get(0).toStringValue());
		if (field == null) {
			LOG.error(String.format("No field provided for %s routine.", getName()));
		} else {
			SILValue silValue = params.get(1);
			// The size check guards get(2), so the two-argument form always gives false.
			boolean triggerChange = (params.size() == 3 && params.get(2).toBoolValue());

			Map<String, Object> data = new HashMap<>();
			data.put("trigger.change", triggerChange);

			// Exactly one of "multiValue" (a string list) or "singleValue" (a string) is set, so
			// the consumer must check both keys.
			if (silValue.isArray()) {
				data.put("multiValue", silValue.toStringArray());
			} else {
				data.put("singleValue", silValue.toStringValue());
			}

			// The action targets the trimmed field name and carries the value and the trigger
			// flag.
			FieldAction action = new FieldAction(field, FieldActionType.SET_VALUE, data);
			LocalReturnStore.addAction(action, (HttpSession) ctx.getMetaInformation("sil.http.session"));
		}

		// The result is always an empty string, including when no field was given.
		return SILValueFactory.string();
	}

	@Override
	public String getParams() {
		return "(field, value[, triggerChange])";
	}

	@Override
	public SILType<MutableString> getReturnType() {
		return RETURN_TYPE;
	}

}
