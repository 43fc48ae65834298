/*
 * Implements a script routine that queues a restrict action limiting a field to a list of options,
 * with an optional flag that asks for a change trigger. The field name is trimmed, the options are
 * read as a string array, and both are stored with the flag in the action data. A null field is
 * logged and queues nothing. The action is stored in LocalReturnStore for the current HTTP
 * session.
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

public class LiveFieldRestrictRoutine extends AbstractRoutine<MutableString> {

	private static final Log LOG = LogFactory.getLog(LiveFieldRestrictRoutine.class);
	/**
	 * Two signatures are accepted: field and options, or field, options and the trigger flag.
	 */
	@SuppressWarnings("rawtypes")
	private static final SILType[][] TYPES = {
			{TypeInst.STRING, TypeInst.STRING_ARR},
			{TypeInst.STRING, TypeInst.STRING_ARR, TypeInst.BOOLEAN}
	};
	private static final SILType<MutableString> RETURN_TYPE = TypeInst.STRING;

	@SuppressWarnings("rawtypes")
	public LiveFieldRestrictRoutine(String name) {
		super(name, TYPES, false);
	}

	@Override
	protected SILValue<MutableString> executeRoutine(SILContext ctx, List<SILValue> params) {
		String field = StringUtils.trim(params.get(0).toStringValue());
		SILValue<?> optionsSil = params.get(1);
		// The options keep their array order and are stored without trimming.
		List<String> options = optionsSil.toStringArray();

		// The size check guards get(2), so the two-argument form always gives false.
		boolean triggerChange = (params.size() == 3 && params.get(2).toBoolValue());

		// Without a field the error is logged and nothing is queued, but the routine still returns
		// normally.
		if (field == null) {
			LOG.error(String.format("No field provided for %s routine.", getName()));
		} else {
			Map<String, Object> data = new HashMap<>();
			// The action data keys are "trigger.change" and "options".
			data.put("trigger.change", triggerChange);
			data.put("options", options);

			FieldAction action = new FieldAction(field, FieldActionType.RESTRICT, data);
			LocalReturnStore.addAction(action, (HttpSession) ctx.getMetaInformation("sil.http.session"));
		}

		// The result is always an empty string; the queued action is the only effect.
		return SILValueFactory.string();
	}

	@Override
	public String getParams() {
		return "(field, options[, triggerChange])";
	}

	@Override
	public SILType<MutableString> getReturnType() {
		return RETURN_TYPE;
	}

}
