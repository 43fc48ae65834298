/*
 * Removes a group from a project role in one project, as a script routine that takes three
 * strings: group name, project key and role name. executeRoutine trims and checks each argument in
 * turn. It then resolves the group, the project and the role, and stops at the first one that is
 * missing, logging an error and returning the default boolean value. Only when all three resolve
 * does it ask the project role service to remove the group actor. A true value comes back only if
 * that call collects no errors.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.projectroles.ProjectRoleService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.user.GroupHelper;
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

public class RemoveGroupFromRoleRoutine extends AbstractRoutine<MutableBoolean>{

	private static final Log LOG = LogFactory.getLog(RemoveGroupFromRoleRoutine.class);
	/**
	 * Signature shared by all instances: three string parameters in the order group, project,
	 * role, the same order getParams reports.
	 */
	private static SILType[] types = new SILType[3];

	static{
		types[0] = TypeInst.STRING;
		types[1] = TypeInst.STRING;
		types[2] = TypeInst.STRING;
	}


	public RemoveGroupFromRoleRoutine(String name){
		super(name, types);
	}

	@Override
	protected SILValue<MutableBoolean> executeRoutine(SILContext ctx, List<SILValue> params) {

		// Default result returned from every failure path below; success returns an explicit true
		// instead.
		SILValue<MutableBoolean> ret = SILValueFactory.bool();

		// Each argument is trimmed and checked before the next is read, so a null group name stops
		// the routine before the project key is looked at.
		String groupName = StringUtils.trim(params.get(0).toStringValue());

		if(groupName == null){
			String msg = "Empty group provided.";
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

		// The group must exist, but the removal below passes the trimmed name string rather than
		// this object.
		Group grp = GroupHelper.getGroup(groupName);

		if(grp == null){
			String msg = String.format("Group >>%s<< does not exist.", groupName);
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

		// Unlike the user variant, nothing here checks that the group currently holds the role;
		// the service call decides that and reports through the error collection.
		ProjectRoleService projectRoleService = ComponentAccessor.getComponentOfType(ProjectRoleService.class);

		List<String> actors = new ArrayList<>();
		actors.add(groupName);
		SimpleErrorCollection errorCollection = new SimpleErrorCollection();

		// The actor type string tells the service to read each entry in the list as a group name.
		projectRoleService.removeActorsFromProjectRole(actors, projectRole, p, "atlassian-group-role-actor", errorCollection);

		// Service errors are logged only at debug level, so with normal logging a failed removal
		// leaves no trace beyond the default return value.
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
		return "(group, project, role)";
	}

	@Override
	public SILType<MutableBoolean> getReturnType() {
		return TypeInst.BOOLEAN;
	}

}
