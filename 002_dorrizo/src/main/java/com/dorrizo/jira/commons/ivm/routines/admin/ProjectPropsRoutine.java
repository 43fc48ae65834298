/*
 * Implements a script routine that returns the properties of a project, given its key, as the
 * project struct built by Converters.PROJECT_TO_SIL. The key is trimmed and matched exactly
 * through the project manager. A null key, or a key with no project, is logged at error level and
 * raised as a SILException. The converter therefore only ever receives an existing project.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.jira.project.Project;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.ivm.ProjectSILType;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.util.Converters;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.DefaultStructSILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProjectPropsRoutine extends AbstractRoutine<List<Object>> {

    private static final Log LOG = LogFactory.getLog(ProjectPropsRoutine.class);
    private static final SILType[] TYPES = { TypeInst.STRING };
    /**
     * The project struct type that getReturnType reports, so scripts know the field layout of the
     * returned value.
     */
    private static final DefaultStructSILType RETURN_TYPE = ProjectSILType.getInstance();

    public ProjectPropsRoutine(String name) {
        super(name, TYPES);
    }

    @Override
    protected SILValue<List<Object>> executeRoutine(SILContext context, List<SILValue> params) {
        String key = StringUtils.trim(params.get(0).toStringValue());
        if (key == null) {
            String msg = "Null key provided for the project. Doesn't work like that!";
            LOG.error(msg);
            throw new SILException(msg);
        }

        // The lookup is case-exact: 'abc' does not find project ABC here, although the
        // case-insensitive existence routine would.
        Project prj = JiraManagers.getProjectManager().getProjectObjByKey(key);
        if (prj == null) {
            String msg = String.format(
                    "Project with key '%s' does not exist. Cannot return props on non-existing project.", key
            );
            LOG.error(msg);
            throw new SILException(msg);
        }
        // The project is non-null at this point, because both failure cases have already thrown.
        return Converters.PROJECT_TO_SIL.convert(prj);
    }

    @Override
    public SILType<List<Object>> getReturnType() {
        return RETURN_TYPE;
    }

    @Override
    public String getParams() {
        return "(pkey)";
    }
}
