/*
 * Looks up the lead of a named component in a project and returns it as a SIL string. The project
 * key and component name are trimmed and resolved in order: the project first, then the component
 * by name within that project's id. Each failure path logs the message and then throws a
 * SILException. A missing argument, an unknown project or a component that is not in the project
 * therefore aborts the script call instead of returning an empty value.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.project.Project;
import com.dorrizo.common.util.MutableString;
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

/**
 * Finds the lead contact for a given component within a project.
 * 
 */
public class GetProjectComponentLeadRoutine extends
        AbstractRoutine<MutableString> {

    /**
     * Log for this class.
     */
    private static final Log LOG = LogFactory
            .getLog(GetProjectComponentLeadRoutine.class);

    /**
     * Static data types to be used when defining Routine.
     */
    private static SILType[] types = new SILType[]{TypeInst.STRING,
            TypeInst.STRING};

    /**
     * Return type for this routine.
     */
    private static final SILType<MutableString> RETURN_TYPE = TypeInst.STRING;

    /**
     * Define new routine.
     * 
     * @param name
     */
    public GetProjectComponentLeadRoutine(String name) {
        super(name, types, false);
    }

    @Override
    protected SILValue<MutableString> executeRoutine(SILContext ctx,
            List<SILValue> params) {

        SILValue<MutableString> ret = SILValueFactory.string();
        final String projectKey = StringUtils.trim(params.get(0)
                .toStringValue());

        // The component argument is read only after the project has been confirmed. A bad project
        // is therefore reported even when the component name is also missing.
        if (projectKey == null) {
            final String msg = "Empty project provided.";
            LOG.error(msg);
            throw new SILException(msg);
        }

        Project p = JiraManagers.getProjectManager()
                .getProjectObjByKey(projectKey);
        if (p == null) {
            final String msg = String.format("Project >>%s<< does not exist.",
                    projectKey);
            LOG.error(msg);
            throw new SILException(msg);
        }

        final String compName = StringUtils.trim(params.get(1).toStringValue());
        if (compName == null) {
            final String msg = "Empty component name provided.";
            LOG.error(msg);
            throw new SILException(msg);
        }

        final ProjectComponentManager projCompManager = JiraManagers
                .getProjectComponentManager();

        // The search is scoped by project id, so a component with the same name in another project
        // is not matched. A null result falls through to the exception below.
        final ProjectComponent pc = projCompManager.findByComponentName(
                p.getId(), compName);
        if (pc != null) {
            // Whatever getLead returns for the component is passed straight to the string factory.
            return SILValueFactory.string(pc.getLead());
        }

        final String msg = String.format(
                ">>%s<< is not a component for project >>%s<<.", compName,
                projectKey);
        LOG.error(msg);
        throw new SILException(msg);
    }

    @Override
    public String getParams() {
        return "(pkey, compname)";
    }

    @Override
    public SILType<MutableString> getReturnType() {
        return RETURN_TYPE;
    }
}
