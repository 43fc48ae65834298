/*
 * Base for routines that create or change a project from eight script arguments. Key and name are
 * mandatory and throw when blank. Other failures only log and yield false. The subclass performs
 * the project operation in doProjectSet. Afterwards the base class optionally attaches a project
 * category, looked up by name ignoring case.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.project.AssigneeTypes;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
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

public abstract class AbstractProjectSetRoutine extends AbstractRoutine<MutableBoolean> {
	private static final Log LOG = LogFactory.getLog(AbstractProjectSetRoutine.class);
	
	private static final SILType<MutableBoolean> RET_TYPE = TypeInst.BOOLEAN;
	private static final SILType[] TYPES = { TypeInst.STRING, TypeInst.STRING, TypeInst.STRING, TypeInst.STRING,
			TypeInst.STRING, TypeInst.STRING, TypeInst.BOOLEAN, TypeInst.NUMBER };
	
	public AbstractProjectSetRoutine(String name) {
		super(name, TYPES);
	}

	protected SILValue<MutableBoolean> executeRoutine(SILContext context, List<SILValue> params) {
		String key = StringUtils.trim(params.get(0).toStringValue());
		String name = StringUtils.trim(params.get(1).toStringValue());
		// Description and lead are passed on untrimmed, unlike the other string arguments.
		String description = params.get(2).toStringValue();
		String lead = params.get(3).toStringValue(); //the name of the user who is lead
		String url = StringUtils.trim(params.get(4).toStringValue());
		String categoryKey = StringUtils.trim(params.get(5).toStringValue());

		boolean assigneeType = params.get(6).toBoolValue();
		// The SIL number is truncated to a whole id, e.g. 10011.9 becomes 10011.
		long avatarId = (long) params.get(7).toDoubleValue();

		if (key == null || name == null) {
			String msg = String.format("You cannot set a project with null %s. That field is mandatory.",
										key == null ? "key" : "name");
			LOG.error(msg);
			throw new SILException(msg);
		}

		if (avatarId == 0) { //avatar id 0 means: use the default project avatar
			avatarId = JiraManagers.getAvatarManager().getDefaultAvatarId(Avatar.Type.PROJECT);
		}

		try {
			// defaultIsUnassigned true selects UNASSIGNED as the default assignee type; false
			// selects PROJECT_LEAD.
			Project prj = doProjectSet(key, name, description, lead, url, assigneeType ? AssigneeTypes.UNASSIGNED : AssigneeTypes.PROJECT_LEAD, avatarId);

			// The category is applied only after doProjectSet succeeded. An unknown category name
			// therefore returns false even though the project was already created or changed.
			if (categoryKey != null) {
				ProjectCategory cat = JiraManagers.getProjectManager().getProjectCategoryObjectByNameIgnoreCase(categoryKey);
				if (cat == null) {
					LOG.error(String.format("Project category %s does not exist.", categoryKey));
					return SILValueFactory.bool(false);
				}
				JiraManagers.getProjectManager().setProjectCategory(prj, cat);
			}

			return SILValueFactory.bool(true);
		} catch (Exception e) {
			String msg = String.format("Could not create project %s. Error occurred.", key);
			LOG.error(msg, e);
			return SILValueFactory.bool(false);
		}
	}

	/**
	 * Receives the already validated key and name, the resolved assignee type constant and a
	 * non-zero avatar id. Must return the affected project, because the category is set on it.
	 */
	protected abstract Project doProjectSet(String key, String name, String description, String lead, String url,
																		long assigneeType, long avatarId);

	public SILType<MutableBoolean> getReturnType() {
		return RET_TYPE;
	}

	public String getParams() {
		return "(pkey, pname, description, lead, url, categoryName, defaultIsUnassigned, avatarId)";
	}
}
