/*
 * Checks from a SIL script whether a user holds a Jira permission, either globally or on a given
 * issue. Two signatures are accepted, and Permissions.isGlobalPermission on the numeric id decides
 * which one applies. A global check needs only the permission id and the user; any other
 * permission also needs an issue key. An unknown user is not an error: the null user is handed on
 * to the permission manager. A missing issue returns false, while too few arguments throw
 * SILException.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.common.util.MutableBoolean;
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

public class HasPermissionRoutine extends AbstractRoutine<MutableBoolean> {

	private static final Log LOG = LogFactory.getLog(HasPermissionRoutine.class);

	/**
	 * Each inner array is one accepted signature; which one is actually required depends on the
	 * permission id and is enforced in executeRoutine.
	 */
	private static final SILType[][] TYPES = {
			{ TypeInst.NUMBER, TypeInst.STRING }, // "(permissionId, user)"
			{ TypeInst.NUMBER, TypeInst.STRING, TypeInst.STRING } }; // "(permissionId, user, issueKey)"

	public HasPermissionRoutine(String name) {
		super(name, TYPES, false);
	}

	@Override
	protected SILValue<MutableBoolean> executeRoutine(SILContext ctx, List<SILValue> params) {
		if (params == null || params.size() == 0) {
			String msg = "Expecting 2 or 3 parameters, but got 0";
			LOG.error(msg);

			throw new SILException(msg);
		}

		final SILValue permId = params.get(0);
		// Truncated to int, for example 10.0 becomes 10. The same int is tested for being global
		// twice: once to validate the argument count and once to choose the check.
		final int permissionId = (int) permId.toDoubleValue();

		if (Permissions.isGlobalPermission(permissionId)) {
			// Extra arguments for a global permission only produce a warning; the issue key is
			// never read on that path.
			if (params.size() > 2)
				LOG.warn("You only need the permission ID and username to check for global permissions. Additional parameters will be ignored");
		}
		else {
			// A non-global permission cannot be checked without an issue, so a two-argument call
			// stops the script here before any lookup.
			if (params.size() == 2) {
				String msg = "Was expecting 3 parameters, but got only 2";
				LOG.error(msg);

				throw new SILException(msg);
			}
		}

		final String username = params.get(1).toStringValue();
		final ApplicationUser user = UserHelper.toUserObject(username);

		// A null user is kept and passed to hasPermission below rather than rejected.
		if (user == null)
			LOG.debug(String.format("User >>%s<< does not exist. Permission validation will be done against anonymous user", username));

		if (Permissions.isGlobalPermission(permissionId)) {
			boolean result = JiraManagers.getPermissionManager().hasPermission(permissionId, user);

			return SILValueFactory.bool(result);
		}
		else {
			final String issueKey = params.get(2).toStringValue();
			final Issue issue = JiraManagers.getIssueManager().getIssueObject(issueKey);
			// A missing issue is logged but returns false instead of throwing, so to the script it
			// looks the same as a denied permission.
			if (issue == null) {
				LOG.error(String.format("Issue >>%s<< does not exist.", issueKey));

				return SILValueFactory.bool(false);
			}
			boolean result = JiraManagers.getPermissionManager().hasPermission(permissionId, issue, user);

			return SILValueFactory.bool(result);
		}
	}

	@Override
	public String getParams() {
		return "(permissionId, user[, issueKey])";
	}

	@Override
	public SILType<MutableBoolean> getReturnType() {
		return TypeInst.BOOLEAN;
	}
}
