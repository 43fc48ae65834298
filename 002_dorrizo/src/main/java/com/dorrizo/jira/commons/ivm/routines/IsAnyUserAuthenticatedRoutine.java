/*
 * Tells a SIL script whether anyone is logged in, by checking that CurrentUserHelper returns a
 * non-null user; it takes no parameters.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.jira.commons.jira.user.CurrentUserHelper;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

public class IsAnyUserAuthenticatedRoutine extends
		AbstractRoutine<MutableBoolean> {

	/**
	 * Empty, so the routine accepts no arguments, matching the "()" from getParams.
	 */
	private static SILType[] types = new SILType[] {};
	
	public IsAnyUserAuthenticatedRoutine(String name) {
		super(name, types, false);
	}

	@Override
	protected SILValue<MutableBoolean> executeRoutine(SILContext ctx,
			List<SILValue> params) {
		final ApplicationUser user = CurrentUserHelper.getLoggedInUser();
		
		return SILValueFactory.bool(user != null);
	}

	@Override
	public String getParams() {
		return "()";
	}

	@Override
	public SILType<MutableBoolean> getReturnType() {
		return TypeInst.BOOLEAN;
	}
}
