/*
 * Implements a script routine with no arguments that queues a refresh screen action for the
 * current HTTP session through LocalReturnStore and returns an empty string.
 */
package com.dorrizo.jira.plugins.jjupin.livevalidator.routines;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.jira.plugins.jjupin.livevalidator.FieldAction;
import com.dorrizo.jira.plugins.jjupin.livevalidator.FieldActionType;
import com.dorrizo.jira.plugins.jjupin.livevalidator.LocalReturnStore;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import javax.servlet.http.HttpSession;

public class LiveFieldRefreshScreenRoutine extends AbstractRoutine<MutableString> {

	/**
	 * An empty type array declares that the routine takes no arguments.
	 */
	@SuppressWarnings("rawtypes")
	private static final SILType[] SIL_TYPES = new SILType[0];

	@SuppressWarnings("rawtypes")
	public LiveFieldRefreshScreenRoutine(String name) {
		super(name, SIL_TYPES, false);
	}

	@Override
	protected SILValue<MutableString> executeRoutine(SILContext context, List<SILValue> params) {
		// The action carries no field and no extra data, only its type.
		FieldAction action = new FieldAction(FieldActionType.REFRESH_SCREEN);
		LocalReturnStore.addAction(action, (HttpSession) context.getMetaInformation("sil.http.session"));
		// The result is always an empty string; the queued action is the only effect.
		return SILValueFactory.string();
	}

	@Override
	public String getParams() {
		return "()";
	}

	@Override
	public SILType<MutableString> getReturnType() {
		return TypeInst.STRING;
	}

}
