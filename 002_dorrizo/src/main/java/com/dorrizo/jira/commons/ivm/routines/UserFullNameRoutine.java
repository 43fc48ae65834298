/*
 * Looks up a user by name and returns the user's display name. When the trimmed name is null or no
 * user is found, it returns an empty string and logs both cases as errors.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.user.UserHelper;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserFullNameRoutine extends AbstractRoutine<MutableString> {

	private static final Log LOG = LogFactory.getLog(UserFullNameRoutine.class);
	
	private static SILType[] types = new SILType[] {TypeInst.STRING};

	public UserFullNameRoutine(String name) {
		super(name, types, false);
	}

	@Override
	protected SILValue<MutableString> executeRoutine(SILContext ctx, List<SILValue> params) {
		String userName = StringUtils.trim(params.get(0).toStringValue());

		if (userName == null) {
			LOG.error("Empty username provided.");
			return createRetVal(null);
		}
		
		// A null from toUserObject is the only test of existence here; no separate userExists
		// check is made.
		ApplicationUser u = UserHelper.toUserObject(userName);
		if (u == null) {
			LOG.error(String.format("User >>%s<< does not exist", userName));
			return createRetVal(null);
		}
		
		return createRetVal(u);
	}

	/**
	 * Every result passes through here: a null user becomes "", and a found user yields
	 * getDisplayName unchanged.
	 */
	private SILValue<MutableString> createRetVal(ApplicationUser u) {
		return SILValueFactory.string(u != null ? u.getDisplayName() : "");
	}

	@Override
	public String getParams() {
		return "(user)";
	}

	@Override
	public SILType<MutableString> getReturnType() {
		return TypeInst.STRING;
	}

}
