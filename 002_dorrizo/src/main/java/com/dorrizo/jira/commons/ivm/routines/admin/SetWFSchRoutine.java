/*
 * Sets a project's workflow scheme through the workflow scheme manager from ComponentAccessor,
 * given a project and a scheme name. A null name removes all schemes and attaches the default one.
 * A non-null name is looked up first and, only if the scheme exists, replaces every scheme on the
 * project.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Choose the workflow scheme that will govern the project, or remove all
 * schemes to have the default scheme for the project.
 * 
 * 
 */
public class SetWFSchRoutine extends AbstractSetSchRoutine {
    private static final Log LOG = LogFactory.getLog(SetWFSchRoutine.class);

    public SetWFSchRoutine(String name) {
        super(name);
    }

    @Override
    public boolean setScheme(Project prj, String schName) {
        // Only null selects the default; an empty string is looked up like any other name.
        if (schName == null) {
            ComponentAccessor.getWorkflowSchemeManager().removeSchemesFromProject(prj);
            ComponentAccessor.getWorkflowSchemeManager().addDefaultSchemeToProject(prj);
        } else {
            Scheme sch = ComponentAccessor.getWorkflowSchemeManager().getSchemeObject(schName);
            // The failed lookup returns before removal, so the project keeps its current workflow
            // scheme.
            if (sch == null) {
                LOG.error(String.format("Cannot set scheme %s, it returned null (exists?).", schName));
                return false;
            }
            // Removing first makes the named scheme the project's only workflow scheme.
            ComponentAccessor.getWorkflowSchemeManager().removeSchemesFromProject(prj);
            ComponentAccessor.getWorkflowSchemeManager().addSchemeToProject(prj, sch);
        }
        return true;
    }

}
