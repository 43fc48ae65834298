/*
 * Switches the logged-in user of the current authentication context to a named user and returns
 * the name of the user who was logged in before. The previous user is read before the switch. An
 * unknown name throws before anything is changed, so a failed call leaves the context as it was.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.user.UserHelper;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RunAsRoutine extends AbstractRoutine<MutableString> {

	private static final Log LOG = LogFactory.getLog(RunAsRoutine.class);

	private static SILType[] types = new SILType[1];

	static {
		types[0] = TypeInst.STRING;
	}

	public RunAsRoutine(String name) {
		super(name, types, false);
	}

	@Override
	protected SILValue<MutableString> executeRoutine(SILContext ctx, List<SILValue> params) {

		// The name is passed on as given, without trimming.
		String username = params.get(0).toStringValue();

		ApplicationUser user = UserHelper.toUserObject(username);

		JiraAuthenticationContext jac = JiraManagers.getJiraAuthenticationContext();

		// Captured before setLoggedInUser so the earlier identity can be returned to the script.
		ApplicationUser userBefore = jac.getUser();

		if (user == null) {
			String msg = String.format("User %s does not exist.", username);
			LOG.error(msg);
			throw new SILException(msg);
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Setting %s as the logged in user.", user));
		}
		jac.setLoggedInUser(user);

		// An empty string means no user was logged in before the call.
		return SILValueFactory.string(userBefore != null ? userBefore.getName() : "");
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
