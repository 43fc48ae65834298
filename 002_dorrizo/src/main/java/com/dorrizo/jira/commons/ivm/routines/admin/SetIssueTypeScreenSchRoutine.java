/*
 * Switches a project's issue type screen scheme by name. The current scheme is read first, then
 * all schemes are scanned for an exact name match. On a match, the old association is removed and
 * the new one added. An unknown or null name matches nothing, is logged, and returns false with no
 * change.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenScheme;
import com.atlassian.jira.project.Project;
import com.dorrizo.jira.commons.jira.JiraManagers;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sets the Issue Type Screen Scheme by name
 * 
 * 
 */
public class SetIssueTypeScreenSchRoutine extends AbstractSetSchRoutine {
    private static final Log LOG = LogFactory.getLog(SetIssueTypeScreenSchRoutine.class);

    public SetIssueTypeScreenSchRoutine(String name) {
        super(name);
    }

    @Override
    public boolean setScheme(Project prj, String schName) {
        // The current scheme is read before the loop so that the association to remove is known
        // when a match is found.
        IssueTypeScreenScheme oldSch = JiraManagers.getIssueTypeScreenSchemeManager().getIssueTypeScreenScheme(prj);
        for (IssueTypeScreenScheme sch : JiraManagers.getIssueTypeScreenSchemeManager().getIssueTypeScreenSchemes()) {
            // This is an exact, case-sensitive comparison; the first scheme with the name wins.
            if (sch.getName().equals(schName)) {
                JiraManagers.getIssueTypeScreenSchemeManager().removeSchemeAssociation(prj, oldSch);
                JiraManagers.getIssueTypeScreenSchemeManager().addSchemeAssociation(prj, sch);
                return true;
            }
        }
        LOG.error(String.format("Could not find screen scheme %s", schName));
        return false;
    }

}
