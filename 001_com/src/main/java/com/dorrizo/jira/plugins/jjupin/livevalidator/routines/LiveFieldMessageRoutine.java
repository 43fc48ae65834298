/*
 * Implements a script routine that queues a message action with a text and a message class. The
 * action type is fixed per instance by the constructor, so one class can back several routines. An
 * unknown class name is logged and replaced by GENERIC. The action carries no field and is stored
 * in LocalReturnStore for the current HTTP session.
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

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LiveFieldMessageRoutine extends AbstractRoutine<MutableString> {

	private static final Log LOG = LogFactory.getLog(LiveFieldMessageRoutine.class);
	@SuppressWarnings("rawtypes")
	private static SILType[] types = {TypeInst.STRING, TypeInst.STRING};
	private static final SILType<MutableString> RETURN_TYPE = TypeInst.STRING;
	/**
	 * Set once per instance and used for every action this routine creates.
	 */
	private FieldActionType type;

	@SuppressWarnings("rawtypes")
	public LiveFieldMessageRoutine(String name, FieldActionType type) {
		super(name, types, false);
		this.type = type;
	}

	@Override
	protected SILValue<MutableString> executeRoutine(SILContext ctx, List<SILValue> params) {
		String message = StringUtils.trim(params.get(0).toStringValue());
		String messageClass = StringUtils.trim(params.get(1).toStringValue());

		FieldActionType.MessageClass msgClass;
		try {
			// valueOf needs the exact constant name, so a class differing in case or spelling, or
			// a null class, throws and falls back to GENERIC.
			msgClass = FieldActionType.MessageClass.valueOf(messageClass);
		} catch (Exception e) {
			LOG.warn(String.format("Invalid message class %s. Defaulting to GENERIC. Available values are: %s", messageClass, Arrays.toString(FieldActionType.MessageClass.values())));
			msgClass = FieldActionType.MessageClass.GENERIC;
		}

		// The map carries the trimmed text under "message" and the enum constant, not its string,
		// under "messageClass".
		Map<String, Object> additionalData = new HashMap<>();
		additionalData.put("message", message);
		additionalData.put("messageClass", msgClass);

		// The action targets no field, only the action type this instance was built with.
		FieldAction action = new FieldAction(type, additionalData);
		LocalReturnStore.addAction(action, (HttpSession) ctx.getMetaInformation("sil.http.session"));
		// The result is always an empty string; the queued action is the only effect.
		return SILValueFactory.string();
	}

	@Override
	public String getParams() {
		return "(message, messageClass)";
	}

	@Override
	public SILType<MutableString> getReturnType() {
		return RETURN_TYPE;
	}
}
