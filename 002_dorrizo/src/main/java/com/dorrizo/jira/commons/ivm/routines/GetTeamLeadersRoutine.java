/*
 * Returns the keys of a project's team leaders as a SIL string array. The trimmed project key is
 * resolved through the project manager, and the leader set comes from UserHelper.getTeamLeaders.
 * Each user in that set is reduced to its key. A missing key, an unknown project or a null leader
 * set each yield the empty array created at the start.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.user.UserHelper;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Get the team leaders of a project
 * 
 *
 */
public class GetTeamLeadersRoutine extends
		AbstractRoutine<KeyableArraySILObject<MutableString>> {

	/**
	 * Log for this class.
	 */
	private static final Log LOG = LogFactory
			.getLog(GetTeamLeadersRoutine.class);

	/**
	 * Static data types to be used when defining Routine.
	 */
	private static SILType[] types = new SILType[]{TypeInst.STRING};

	/**
	 * Define a new routine.
	 * 
	 * @param name
	 */
	public GetTeamLeadersRoutine(String name) {
		super(name, types, false);
	}

	@Override
	protected SILValue<KeyableArraySILObject<MutableString>> executeRoutine(
			SILContext ctx, List<SILValue> params) {
		// This empty array is the shared result for every early exit, so callers always get an
		// array and never an exception.
		final SILValue<KeyableArraySILObject<MutableString>> ret = SILValueFactory
				.stringArray();

		final String projectKey = StringUtils.trim(params.get(0)
				.toStringValue());

		if (projectKey == null) {
			final String msg = "Empty project provided.";
			LOG.error(msg);
			return ret;
		}

		Project p = JiraManagers.getProjectManager().getProjectObjByKey(
				projectKey);
		if (p == null) {
			final String msg = String.format("Project >>%s<< does not exist.",
					projectKey);
			LOG.error(msg);
			return ret;
		}

		// A null set is treated as having no leaders. A non-null empty set also ends in an empty
		// array, built fresh from an empty list. The keys follow the set's iteration order.
		final Set<ApplicationUser> tls = UserHelper.getTeamLeaders(p);
		if (tls != null) {
			final Collection<String> values = new ArrayList<String>();
			for (ApplicationUser u : tls) {
				values.add(u.getKey());
			}
			return SILValueFactory.stringArray(values);
		}

		return ret;
	}

	@Override
	public String getParams() {
		return "(project)";
	}

	@Override
	public SILType<KeyableArraySILObject<MutableString>> getReturnType() {
		return TypeInst.STRING_ARR;
	}
}
