/*
 * Tells a SIL script whether a user is a team leader of a project. The project key is trimmed and
 * looked up through the project manager, and a missing key or unknown project is logged and gives
 * false. Otherwise the username is turned into a user object and passed with the project to
 * UserHelper.isTeamLeader.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.project.Project;
import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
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

/**
 * Determines if team leader
 *
 */
public class IsTeamLeaderRoutine extends AbstractRoutine<MutableBoolean> {

	private static final Log LOG = LogFactory.getLog(IsTeamLeaderRoutine.class);

	/**
	 * Two string parameters, project first and username second, matching getParams; this is the
	 * reverse of HasUserPropertyRoutine, which takes the user first.
	 */
	private static SILType[] types = new SILType[] { TypeInst.STRING, TypeInst.STRING };

	public IsTeamLeaderRoutine(String name) {
		super(name, types, false);
	}

	@Override
	protected SILValue<MutableBoolean> executeRoutine(SILContext ctx,
			List<SILValue> params) {

		final String projectKey = StringUtils.trim(params.get(0).toStringValue());
		final String username = StringUtils.trim(params.get(1).toStringValue());

		// Problems here return false instead of throwing, so a script cannot tell a bad project
		// from a user who is not a team leader.
		if (projectKey == null) {
			final String msg = "Empty project provided.";
			LOG.error(msg);

			return SILValueFactory.bool(false);
		}

		final Project p = JiraManagers.getProjectManager().getProjectObjByKey(projectKey);

		if (p == null) {
			final String msg = String.format(
					"Project >>%s<< does not exist.", projectKey);
			LOG.error(msg);

			return SILValueFactory.bool(false);
		}

		return SILValueFactory.bool(UserHelper.isTeamLeader(UserHelper
				.toUserObject(username), p));
	}

	@Override
	public String getParams() {
		return "(project, username)";
	}

	@Override
	public SILType<MutableBoolean> getReturnType() {
		return TypeInst.BOOLEAN;
	}

}
