/*
 * Reports as a boolean whether a user with the given name can be resolved, without any logging.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.user.UserHelper;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

public class UserExistsRoutine extends AbstractRoutine<MutableBoolean> {

	private static SILType[] types = new SILType[] {TypeInst.STRING};

	public UserExistsRoutine(String name) {
		super(name, types, false);
	}

	@Override
	protected SILValue<MutableBoolean> executeRoutine(SILContext ctx, List<SILValue> params) {
		// The trimmed name goes straight to toUserObject with no null check, so how a null name is
		// handled depends on UserHelper; any non-null user object gives true.
		String userName = StringUtils.trim(params.get(0).toStringValue());
		
		return SILValueFactory.bool(UserHelper.toUserObject(userName) != null);
	}

	@Override
	public String getParams() {
		return "(user)";
	}

	@Override
	public SILType<MutableBoolean> getReturnType() {
		return TypeInst.BOOLEAN;
	}

}
