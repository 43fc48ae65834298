/*
 * Sets a project's notification scheme through the notification scheme manager obtained from
 * ComponentAccessor, given a project and a scheme name. With a null name, all schemes are removed
 * and the default one is attached. With a name, the scheme is fetched and, if it exists, replaces
 * all current schemes.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Choose the notification scheme that will govern the project, or remove all
 * schemes to have the default scheme for the project.
 * 
 * 
 */
public class SetNotificationSchRoutine extends AbstractSetSchRoutine {
    private static final Log LOG = LogFactory.getLog(SetNotificationSchRoutine.class);

    public SetNotificationSchRoutine(String name) {
        super(name);
    }

    @Override
    public boolean setScheme(Project prj, String schName) {
        // Only null selects the default scheme; an empty string goes through the name lookup.
        if (schName == null) {
            ComponentAccessor.getNotificationSchemeManager().removeSchemesFromProject(prj);
            ComponentAccessor.getNotificationSchemeManager().addDefaultSchemeToProject(prj);
        } else {
            Scheme sch = ComponentAccessor.getNotificationSchemeManager().getSchemeObject(schName);

            // The lookup happens before any removal, so an unknown name returns false and leaves
            // the project's schemes as they were.
            if (sch == null) {
                LOG.error(String.format("Cannot set scheme %s, it returned null (exists?).", schName));
                return false;
            }
            // Remove-then-add makes the named scheme the project's only notification scheme.
            ComponentAccessor.getNotificationSchemeManager().removeSchemesFromProject(prj);
            ComponentAccessor.getNotificationSchemeManager().addSchemeToProject(prj, sch);
        }
        return true;
    }

}
