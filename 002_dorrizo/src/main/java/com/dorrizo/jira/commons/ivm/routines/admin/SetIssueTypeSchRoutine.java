/*
 * Moves a project onto a named issue type scheme by rewriting scheme contexts rather than by a
 * direct association call. The schemes from the issue type scheme manager are scanned for the
 * name. For a global target, the project is subtracted from its current non-global scheme and no
 * context is added for it. For a non-global target, the project is appended to that scheme's
 * project list. Either branch rebuilds the contexts from project ids, updates the scheme through
 * the FieldConfigSchemeManager, and refreshes the field manager. A missing project, manager or
 * scheme name yields false.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.core.util.collection.EasyList;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.context.manager.JiraContextTreeManager;
import com.atlassian.jira.issue.customfields.CustomFieldUtils;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.project.Project;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.util.Converters;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Set the issue type scheme.
 * 
 * 
 */
public class SetIssueTypeSchRoutine extends AbstractSetSchRoutine {
    private static final Log LOG = LogFactory.getLog(SetIssueTypeSchRoutine.class);

    public SetIssueTypeSchRoutine(String name) {
        super(name);
    }

    @Override
    public boolean setScheme(Project prj, String schName) {
        if (prj == null) {
            LOG.error("Project is null.");
            return false;
        }

        IssueTypeSchemeManager sm = JiraManagers.getIssueTypeSchemeManager();
        // Both managers come from the component container and are checked for null. If either is
        // missing, the call ends with false before anything changes.
        FieldConfigSchemeManager configSchemeManager = ComponentAccessor.getComponentOfType(FieldConfigSchemeManager.class);
        if (configSchemeManager == null) {
            LOG.error("Cannot set issue type scheme. Cannot find FieldConfigSchemeManager.");
            return false;
        }
        JiraContextTreeManager treeManager = ComponentAccessor.getComponentOfType(JiraContextTreeManager.class);
        if (treeManager == null) {
            LOG.error("Cannot set issue type scheme. Cannot find JiraContextTreeManager.");
            return false;
        }

        // Null entries in the scheme list are skipped rather than compared.
        for (FieldConfigScheme sch : sm.getAllSchemes()) {
            if (sch == null) {
                continue;
            }
            // sch.getName() is the receiver, so a null schName never matches, and the loop ends at
            // the final return false.
            if (sch.getName().equals(schName)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Found scheme %s. Setting on project %s(%s)", schName, prj.getKey(), prj.getId()));
                }
                // For a global target nothing is attached directly. If the project's current
                // scheme is already global, there is nothing to change and true is returned.
                if (sch.isGlobal()) {
                    FieldConfigScheme oldSch = sm.getConfigScheme(prj);
                    if (oldSch.isGlobal()) {
                        return true;
                    }

                    List<Project> associatedProjects = oldSch.getAssociatedProjectObjects();
                    // CollectionUtils.subtract removes the project by equals. For example, old
                    // projects [A, B, prj] give ids for [A, B] only.
                    Long[] projectIds = Converters.PROJECTS_TO_LONG_IDS.convert(CollectionUtils.subtract(associatedProjects,
                            EasyList.build(prj)));

                    // The old scheme's contexts are rebuilt from the remaining project ids alone,
                    // which drops the project from it.
                    List<JiraContextNode> contexts = CustomFieldUtils.buildJiraIssueContexts(false, null, projectIds, treeManager);

                    sch = configSchemeManager.updateFieldConfigScheme(oldSch, contexts, oldSch.getField());
                } else {
                    List<Project> associatedProjectsList = sch.getAssociatedProjectObjects();
                    // Copying into a fresh list leaves the scheme's own list untouched and
                    // tolerates a null association list.
                    List<Project> projectsList = new ArrayList<Project>();
                    if (associatedProjectsList != null) {
                        projectsList.addAll(associatedProjectsList);
                    }
                    // The project is appended without a duplicate check. For example, a scheme on
                    // [A] yields ids for [A, prj].
                    projectsList.add(prj);
                    Long[] projectIds = Converters.PROJECTS_TO_LONG_IDS.convert(projectsList);

                    List<JiraContextNode> contexts = CustomFieldUtils.buildJiraIssueContexts(false, null, projectIds, treeManager);

                    sch = configSchemeManager.updateFieldConfigScheme(sch, contexts, sch.getField());

                }
                // The refresh follows either branch so that cached field data reflects the new
                // contexts.
                JiraManagers.getFieldManager().refresh();
                return true;
            }
        }

        // Reached when no non-null scheme carries the given name.
        return false;
    }

}
