/*
 * Maps a project name, given as the single string argument, to that project's key. The trimmed
 * name is resolved through the project manager's lookup by name. A missing name or an unknown
 * project is logged as an error and answered with the argument-less string value rather than an
 * exception.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.project.Project;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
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
 * 
 * Routine that converts a project's name to its key
 * 
 *
 */
public class GetProjectKeyByNameRoutine extends
        AbstractRoutine<MutableString> {

    /**
     * Log for this class.
     */
    private static final Log LOG = LogFactory
            .getLog(GetProjectKeyByNameRoutine.class);

    /**
     * Static data types to be used when defining Routine.
     */
    private static SILType[] types = new SILType[]{TypeInst.STRING};

    /**
     * Return type for this routine.
     */
    private static final SILType<MutableString> RETURN_TYPE = TypeInst.STRING;

    /**
     * Define new routine.
     * 
     * @param name
     */
    public GetProjectKeyByNameRoutine(String name) {
        super(name, types, false);
    }

    @Override
    protected SILValue<MutableString> executeRoutine(SILContext context,
            List<SILValue> params) {
        final String projectName = StringUtils.trim(params.get(0)
                .toStringValue());

        SILValue<MutableString> ret = SILValueFactory.string();
        if (projectName == null) {
            LOG.error("No project name provided");
            return ret;
        }

        // The lookup is by name rather than by key, so the argument has to match the project's
        // name for a key to be found. Otherwise the error branch returns the empty value.
        final Project project = JiraManagers.getProjectManager()
                .getProjectObjByName(projectName);
        if (project == null) {
            LOG.error(String.format("Invalid project name provided: >>%s<<",
                    projectName));
            return ret;
        }

        return SILValueFactory.string(project.getKey());
    }

    @Override
    public String getParams() {
        return "(projectKey)";
    }

    @Override
    public SILType<MutableString> getReturnType() {
        return RETURN_TYPE;
    }
}
