/*
 * Removes a user from a group through the Crowd service, as a script routine that takes a user
 * name and a group name. The user is resolved before the group name is even read, and each missing
 * value logs an error and returns the default boolean value. Membership is checked first, so a
 * user who is not in the group gets the default value without the service being called. On success
 * the routine returns whatever the service reports.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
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

public class RemoveUserFromGroupRoutine extends AbstractRoutine<MutableBoolean> {

	private static final Log LOG = LogFactory.getLog(RemoveUserFromGroupRoutine.class);
	/**
	 * Two string parameters, user then group, matching getParams.
	 */
	private static SILType[] types = new SILType[2];

	static {
		types[0] = TypeInst.STRING;
		types[1] = TypeInst.STRING;
	}


	public RemoveUserFromGroupRoutine(String name) {
		super(name,types);
	}

	@Override
	protected SILValue<MutableBoolean> executeRoutine(SILContext ctx, List<SILValue> params) {

		// Default result for every failure path; success returns the service's own boolean
		// instead.
		SILValue<MutableBoolean> ret = SILValueFactory.bool();

		String userName = StringUtils.trim(params.get(0).toStringValue());

		if(userName == null){
			String msg = "Empty user provided.";
			LOG.error(msg);
			return ret;
		}

		ApplicationUser user = UserHelper.toUserObject(userName);

		if(user == null){
			String msg = String.format("User >>%s<< does not exist.", userName);
			LOG.error(msg);
			return ret;
		}

		String groupName = StringUtils.trim(params.get(1).toStringValue());

		if(groupName == null){
			String msg = "Empty group name provided.";
			LOG.error(msg);
			return ret;
		}

		// The group is looked up through the user group manager, while the membership check and
		// the removal below go through the Crowd service using the user's directory record.
		Group group = JiraManagers.getUserGroupManager().getGroup(groupName);

		if (group == null) {
			String msg = String.format("Group >>%s<< does not exist.", groupName);
			LOG.error(msg);
			return ret;
		}

		CrowdService cs = ComponentAccessor.getCrowdService();

		// A user outside the group is logged at error level, whereas the user-role routine logs
		// the matching case only at debug level.
		if(!cs.isUserMemberOfGroup(user.getDirectoryUser(), group)) {
			String msg = String.format("User %s is not in group %s",userName,groupName);
			LOG.error(msg);
			return ret;
		}

		// Only the permission exception is caught; it is logged with its stack trace and mapped to
		// the default value.
		try {
			boolean result = cs.removeUserFromGroup(user.getDirectoryUser(), group);
			return SILValueFactory.bool(result);
		} catch (OperationNotPermittedException e) {
			String msg = "Operation not permitted";
			LOG.error(msg, e);
			return ret;
		}

	}

	@Override
	public String getParams() {
		return "(user, group)";
	}

	@Override
	public SILType<MutableBoolean> getReturnType() {
		return TypeInst.BOOLEAN;
	}

}
