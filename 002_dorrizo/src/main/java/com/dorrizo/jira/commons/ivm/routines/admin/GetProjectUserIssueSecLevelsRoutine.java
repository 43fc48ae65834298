/*
 * Implements a script routine that returns the ids of the issue security levels a given user holds
 * in a project, as a number array. The project key is trimmed and must match a project exactly;
 * otherwise an error is logged and a SILException is thrown. The user name is trimmed and resolved
 * through UserHelper. If that resolution gives null, null is passed to the level manager as the
 * user. A null level list yields an empty array.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.common.util.MutableDouble;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.user.UserHelper;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetProjectUserIssueSecLevelsRoutine extends AbstractRoutine<KeyableArraySILObject<MutableDouble>> {

    private static final Log LOG = LogFactory.getLog(GetProjectUserIssueSecLevelsRoutine.class);
    private static final SILType[] TYPES = { TypeInst.STRING, TypeInst.STRING };
    private static final SILType<KeyableArraySILObject<MutableDouble>> RET_TYPE = TypeInst.NUMBER_ARR;

    public GetProjectUserIssueSecLevelsRoutine(String name) {
        super(name, TYPES);
    }

    @Override
    protected SILValue<KeyableArraySILObject<MutableDouble>> executeRoutine(SILContext context, List<SILValue> params) {
        String key = StringUtils.trim(params.get(0).toStringValue());
        if (key == null) {
            String msg = "Null key provided for the project. Doesn't work like that!";
            LOG.error(msg);
            throw new SILException(msg);
        }
        Project prj = JiraManagers.getProjectManager().getProjectObjByKey(key);
        if (prj == null) {
            String msg = String.format(
                    "Project key '%s' does not represent a project.!", key
            );
            LOG.error(msg);
            throw new SILException(msg);
        }
        // The user is read only after the project check succeeds, so a bad key fails first
        // whatever the user argument is.
        String userName = StringUtils.trim(params.get(1).toStringValue());
        ApplicationUser user = UserHelper.toUserObject(userName);
        IssueSecurityLevelManager mgr = ComponentAccessor
                .getComponent(IssueSecurityLevelManager.class);
        // getDirectoryUser supplies the user form this manager call takes, and a missing user is
        // passed on as null.
        List<IssueSecurityLevel> lvls = mgr.getUsersSecurityLevels(prj, user != null ? user.getDirectoryUser() : null);
        List<Double> ret = new ArrayList<>();
        if (lvls != null) {
            for (IssueSecurityLevel l : lvls) {
                // Each Long level id is converted to a double, so 10100 becomes 10100.0 in the
                // array.
                ret.add(l.getId().doubleValue());
            }
        }
        return SILValueFactory.numberArray(ret);
    }

    @Override
    public SILType<KeyableArraySILObject<MutableDouble>> getReturnType() {
        return RET_TYPE;
    }

    @Override
    public String getParams() {
        // The argument order shown to script authors is the project key first, then the user name.
        return "(pkey, user)";
    }
}
