/*
 * Removes a single user from a project role in one project, as a script routine that takes a user
 * name, a project key and a role name. All three strings are trimmed and checked before any
 * lookup. The user, project and role are then resolved in that order, and the first one missing
 * logs an error and returns the default boolean value. The routine next confirms that the user is
 * in the role for that project. Only then does it ask the project role service to remove the user
 * actor, returning true when no errors are collected.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.bc.projectroles.ProjectRoleService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.SimpleErrorCollection;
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

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoveUserFromRoleRoutine extends AbstractRoutine<MutableBoolean>{

	private static final Log LOG = LogFactory.getLog(RemoveUserFromRoleRoutine.class);
	/**
	 * Three string parameters in the order user, project, role, as getParams reports.
	 */
	private static SILType[] types = new SILType[3];

	static{
		types[0] = TypeInst.STRING;
		types[1] = TypeInst.STRING;
		types[2] = TypeInst.STRING;
	}


	public RemoveUserFromRoleRoutine(String name){
		super(name, types);
	}

	@Override
	protected SILValue<MutableBoolean> executeRoutine(SILContext ctx, List<SILValue> params) {

		// Default result for every failure path; only a removal that collects no errors returns
		// true.
		SILValue<MutableBoolean> ret = SILValueFactory.bool();

		// Unlike the group variant, all three arguments are validated before any object lookup, so
		// an empty role name fails without resolving the user.
		String userName = StringUtils.trim(params.get(0).toStringValue());

		if(userName == null){
			String msg = "Empty user provided.";
			LOG.error(msg);
			return ret;
		}

		String projectKey = StringUtils.trim(params.get(1).toStringValue());

		if(projectKey == null){
			String msg = "Empty project provided.";
			LOG.error(msg);
			return ret;
		}

		String projectRoleKey = StringUtils.trim(params.get(2).toStringValue());

		if(projectRoleKey == null){
			String msg = "Empty project role provided.";
			LOG.error(msg);
			return ret;
		}

		// Lookups run in the order user, project, role, and the logged message names the first one
		// that cannot be found.
		ApplicationUser user = UserHelper.toUserObject(userName);

		if(user == null){
			String msg = String.format("User >>%s<< does not exist.", userName);
			LOG.error(msg);
			return ret;
		}

		Project p = JiraManagers.getProjectManager().getProjectObjByKey(projectKey);

		if(p == null){
			String msg = String.format("Project >>%s<< does not exist.", projectKey);
			LOG.error(msg);
			return ret;
		}

		ProjectRoleManager prm = JiraManagers.getProjectRoleManager();
		ProjectRole projectRole = prm.getProjectRole(projectRoleKey);

		if(projectRole == null){
			String msg = String.format("Project role >>%s<< does not exist.", projectRoleKey);
			LOG.error(msg);
			return ret;
		}

		// A user not in the role gets the default value with only a debug message, so by return
		// value alone callers cannot tell this case from a missing project or role.
		if(!prm.isUserInProjectRole(user, projectRole, p)) {
			if (LOG.isDebugEnabled())
				LOG.debug(String.format("User %s is not in role %s for project %s", user.getKey(), projectRole.getName(), p.getKey()));
			return ret;
		}

		ProjectRoleService projectRoleService = ComponentAccessor.getComponentOfType(ProjectRoleService.class);

		List<String> actors = new ArrayList<>();
		// The actor list holds the user's key rather than the name the script passed, to go with
		// the user actor type below.
		actors.add(user.getKey());
		SimpleErrorCollection errorCollection = new SimpleErrorCollection();

		projectRoleService.removeActorsFromProjectRole(actors, projectRole, p, "atlassian-user-role-actor", errorCollection);

		// Service errors are logged only at debug level before the default value is returned.
		if (errorCollection.hasAnyErrors()){
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Errors: %s", errorCollection.toString()));
			}
			return ret;
		}

		return SILValueFactory.bool(true);
	}

	@Override
	public String getParams() {
		return "(user, project, role)";
	}

	@Override
	public SILType<MutableBoolean> getReturnType() {
		return TypeInst.BOOLEAN;
	}

}
