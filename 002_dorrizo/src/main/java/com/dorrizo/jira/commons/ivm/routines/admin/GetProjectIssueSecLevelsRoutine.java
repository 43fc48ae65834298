/*
 * Implements a script routine that maps a project key to the ids of the security levels in that
 * project's issue security scheme, returned as a number array. The key is trimmed and matched
 * exactly. A null key or an unknown project is logged and thrown as a SILException. When the
 * project has no issue security scheme, or the level manager returns null, the result is an empty
 * array rather than an error.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;
import com.dorrizo.common.util.MutableDouble;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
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

public class GetProjectIssueSecLevelsRoutine extends AbstractRoutine<KeyableArraySILObject<MutableDouble>> {

    private static final Log LOG = LogFactory.getLog(GetProjectIssueSecLevelsRoutine.class);
    /**
     * One string parameter: the project key.
     */
    private static final SILType[] TYPES = { TypeInst.STRING };
    private static final SILType<KeyableArraySILObject<MutableDouble>> RET_TYPE = TypeInst.NUMBER_ARR;

    public GetProjectIssueSecLevelsRoutine(String name) {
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

        // A null scheme is a normal case here and leads to an empty result, not an exception.
        Scheme sch = JiraManagers.getIssueSecuritySchemeManager().getSchemeFor(prj);
        List<Double> ret = new ArrayList<>();
        if (sch != null) {
            // The level manager is fetched only when a scheme exists, and the levels are listed by
            // that scheme's id.
            IssueSecurityLevelManager mgr = ComponentAccessor
                    .getComponent(IssueSecurityLevelManager.class);
            List<IssueSecurityLevel> lvls = mgr.getIssueSecurityLevels(sch.getId());
            if (lvls != null) {
                for (IssueSecurityLevel l : lvls) {
                    // Each Long id becomes a double to fit the number array, so an id of 10100 is
                    // returned as 10100.0.
                    ret.add(l.getId().doubleValue());
                }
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
        return "(pkey)";
    }
}
