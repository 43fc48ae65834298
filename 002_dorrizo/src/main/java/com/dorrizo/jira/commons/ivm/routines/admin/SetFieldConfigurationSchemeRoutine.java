/*
 * Assigns a field configuration scheme to a project by name, or removes the current association
 * when the name trims to null. This override looks the target up among the field layout schemes by
 * exact name. It then detaches whatever scheme the project has, attaches the new one, and
 * refreshes the field layout manager. It returns false only when a name is given but matches no
 * scheme; the project then keeps its old association.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.jira.issue.fields.layout.field.FieldConfigurationScheme;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutScheme;
import com.atlassian.jira.project.Project;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SetFieldConfigurationSchemeRoutine extends AbstractSetSchRoutine {
    private static final Log LOG = LogFactory.getLog(SetFieldConfigurationSchemeRoutine.class);

    public SetFieldConfigurationSchemeRoutine(String name) {
        super(name);
    }

    @Override
    public boolean setScheme(Project prj, String schName) {
        FieldLayoutManager flm = JiraManagers.getFieldLayoutManager();
        FieldConfigurationScheme oldScheme = flm.getFieldConfigurationScheme(prj);

        // The name counts as absent when StringUtils.trim returns null for it. In that case the
        // project is only detached from its current scheme and nothing new is attached.
        if (StringUtils.trim(schName) == null) {

            if (oldScheme != null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Removing field config scheme %s from project %s", oldScheme.getName(), prj.getName()));
                }
                flm.removeSchemeAssociation(prj, oldScheme.getId());
            }

            // The refresh runs even when no scheme was removed.
            flm.refresh();
            return true;

        }

        FieldLayoutScheme newScheme = null;
        List<FieldLayoutScheme> fieldLayoutSchemes = flm.getFieldLayoutSchemes();
        // Matching uses the untrimmed name and is exact and case-sensitive, so " Default" does not
        // match "Default". When names repeat, the first match in list order wins.
        for (FieldLayoutScheme fls : fieldLayoutSchemes) {
            if (schName.equals(fls.getName()) == false) {
                continue;
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Associating project %s to field config scheme %s", prj.getName(), fls.getName()));
            }
            newScheme = fls;
            break;
        }
        // The lookup fails before anything is removed, so an unknown name leaves the project
        // unchanged.
        if (newScheme == null) {
            LOG.error(String.format("Cannot find a field config scheme with name %s", schName));
            return false;
        }

        // The old association is removed before the new one is added, so the project ends up
        // linked to the chosen scheme alone.
        if (oldScheme != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Removing field config scheme %s from project %s", oldScheme.getName(), prj.getName()));
            }
            flm.removeSchemeAssociation(prj, oldScheme.getId());
        }

        if (StringUtils.trim(schName) == null) {
            flm.refresh();
            return true;
        }

        flm.addSchemeAssociation(prj, newScheme.getId());
        flm.refresh();
        return true;
    }
}
