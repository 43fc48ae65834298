/*
 * Searches JIRA workflows for SIL conditions, validators and post functions, recognised by the
 * descriptor's "class.name" argument matching either the current SIL class or an OLD_* name.
 * visit(visitor) walks every workflow including drafts, visit(visitor, wf) brackets one workflow
 * with visitStarts and visitEnds around its actions, and the private overload checks each action's
 * conditions tree, validators and post functions. getSils and getAllSils run these walks with a
 * SilEntryFileSetVisitor and return its file-to-usages map.
 */
package com.dorrizo.jira.plugins.jjupin.utils;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.usage.Usage;
import com.dorrizo.jira.plugins.commons.rest.utils.SilEntryVisitor;
import com.dorrizo.jira.plugins.jjupin.sil.SilCondition;
import com.dorrizo.jira.plugins.jjupin.sil.SilPostFunction;
import com.dorrizo.jira.plugins.jjupin.sil.SilValidator;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.ConditionsDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Hold all the code for finding if a project, schemes or workflow is using a SIL program anywhere.
 *
 */
public class SilProgramsHelper {
    private static final Log LOG = LogFactory.getLog(SilProgramsHelper.class);

    /**
     * The OLD_* names are matched in addition to the current class names, so descriptors carrying
     * either name are found.
     */
    public static final String OLD_CONDITION_CLASS_NAME = "com.dorrizo.jira.plugins.sil.SilCondition";

    public static final String OLD_VALIDATOR_CLASS_NAME = "com.dorrizo.jira.plugins.sil.SilValidator";

    public static final String OLD_POSTFUNCTION_CLASS_NAME = "com.dorrizo.jira.plugins.sil.SilPostFunction";

    /**
     * Get a map where the keys are sil programs and the value is a Set of SilEntry that is using the given program.
     */
    public static Map<File, Set<Usage>> getSils(Project prj, boolean inactiveSils) {
        WorkflowManager workflowManager = JiraManagers.getWorkflowManager();

        // A null project or missing issue types give an empty map instead of an error.
        if ( prj == null ) {
            return new HashMap<File, Set<Usage>>();
        }

        Collection<IssueType> issueTypes = JiraManagers.getIssueTypeSchemeManager().getIssueTypesForProject(prj);

        if ( issueTypes == null ) {
            return new HashMap<File, Set<Usage>>();
        }

        SilEntryFileSetVisitor v = new SilEntryFileSetVisitor();
        Set<String> processedWFs = new HashSet<String>();

        for ( IssueType issueType : issueTypes ) {
            JiraWorkflow wf;

            wf = workflowManager.getWorkflow(prj.getId(), issueType.getId());

            // In inactive mode the live workflow is swapped for the draft of the same name; with
            // no draft, wf becomes null and this issue type is skipped below.
            if ( inactiveSils ) {
                 wf = workflowManager.getDraftWorkflow(wf.getName());
            }

            if ( wf == null ) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("No workflow or draft workflow found for Project=%s and issue type=%s", prj.getName(), issueType.getName()));
                }
                continue;
            }

            // Issue types often share a workflow; if Bug and Task both use one workflow, its
            // actions are walked only for Bug.
            if ( processedWFs.contains(wf.getName()) ) {
                // We've already processed this workflow
                continue;
            }

            processedWFs.add(wf.getName());

            visit(v, wf);
        }

        return v.getResult();
    }

    public static Map<File, Set<Usage>> getAllSils() {
        SilEntryFileSetVisitor v = new SilEntryFileSetVisitor();

        // If the walk fails, the map holds only what was found before the failure.
        visit(v);

        return v.getResult();
    }

    /**
     * Visit all workflows, drafts included, and all their sils programs.
     */
    public static void visit(SilEntryVisitor visitor)
    {
        try
        {
            final List<JiraWorkflow> allWorkflows = JiraManagers.getWorkflowManager().getWorkflowsIncludingDrafts();

            for (JiraWorkflow wf : allWorkflows)
            {
                visit(visitor,wf);
            }
        }
        catch (Exception ex)
        {
            // Failures are logged and swallowed, so callers get partial or empty results rather
            // than an exception.
            SilProgramsHelper.LOG.error("Could not check sil programs. Reason follows. If you're changing databases or just intalling JIRA, ignore this.",ex);
        }
    }

    /**
     * Visit a workflow and all the sils being executed in that workflow.
     */
    public static void visit(SilEntryVisitor visitor, JiraWorkflow wf)
    {
        visitor.visitStarts(wf);
        // getAllActions returns an untyped collection, hence the cast of each element.
        for (final Object o : wf.getAllActions())
        {
            final ActionDescriptor ad = (ActionDescriptor) o;

            visit(visitor,wf,ad);
        }
        visitor.visitEnds(wf);
    }

    /**
     * Visit the SIL conditions, validators and post functions of a workflow action descriptor.
     */
    private static void visit(SilEntryVisitor visitor, JiraWorkflow wf, final ActionDescriptor ad){

        // Conditions may be nested, so the whole conditions tree is searched.
        for ( ConditionDescriptor cd : getVisitableConditions(ad) ) {
            visitor.visit(wf, ad, cd);
        }

        for (final Object o2 : ad.getValidators()) {
            final ValidatorDescriptor vd = (ValidatorDescriptor) o2;
            final Map<?,?> args = vd.getArgs();
            final String clzName = (String) args.get("class.name");

            // && binds tighter than ||, so this is (clzName != null && current name matches) ||
            // old name matches; OLD_VALIDATOR_CLASS_NAME.equals(null) is false, so a missing class
            // name is never matched.
            if (clzName != null && SilValidator.class.getName().equals(clzName) || OLD_VALIDATOR_CLASS_NAME.equals(clzName)) {
                visitor.visit(wf, ad, vd);
            }
        }

        // Only the post functions of the action's unconditional result are examined.
        for (final Object o2 : ad.getUnconditionalResult().getPostFunctions()) {
            final FunctionDescriptor fd = (FunctionDescriptor) o2;
            final Map<?,?> args = fd.getArgs();
            final String clzName = (String) args.get("class.name");

            if (clzName != null && SilPostFunction.class.getName().equals(clzName) || OLD_POSTFUNCTION_CLASS_NAME.equals(clzName)) {
                visitor.visit(wf, ad, fd);
            }
        }
    }

    private static Set<ConditionDescriptor> getVisitableConditions( ActionDescriptor ad ) {

        Set<ConditionDescriptor> result = new HashSet<ConditionDescriptor>();

        if ( ad.getRestriction() != null ) {

            // Only the first entry of the restriction's conditions list is used, as the root of
            // the tree; an empty list passes null, which finds nothing.
            traverseSilConditionsTree( ad.getRestriction().getConditions().isEmpty() ? null
                    : (AbstractDescriptor) ad.getRestriction().getConditions().get(0), result);
            
        }

        return result;
    }

    /**
     * Collects the SIL conditions found anywhere in the given conditions tree.
     */
    private static void traverseSilConditionsTree(AbstractDescriptor ad, Set<ConditionDescriptor>  result) {

        // Stops recursion for a null root.
        if ( ad == null ) {
            return;
        }

        // Leaf node: kept only when its class name is a SIL condition, using the same precedence
        // as the validator check.
        if ( ad instanceof ConditionDescriptor ) {
            ConditionDescriptor cd = (ConditionDescriptor) ad;
            final Map<?,?> args = cd.getArgs();
            final String clzName = (String) args.get("class.name");

            if (clzName != null && SilCondition.class.getName().equals(clzName) || OLD_CONDITION_CLASS_NAME.equals(clzName)) {
                result.add(cd);
            }
        } else if ( ad instanceof ConditionsDescriptor ) {

            List children = ((ConditionsDescriptor) ad).getConditions();

            if (children != null ) {
                for ( Object child : children ) {
                    if (child instanceof AbstractDescriptor) {
                        traverseSilConditionsTree((AbstractDescriptor) child, result);
                    } else {
                        LOG.debug("Child is not an instance of AbstractDescriptor");
                    }
                }
            }

        } else {
            // Any other descriptor type is ignored and only logged.
            LOG.debug(String.format("%s not an instance of ConditionDescriptor or ConditionsDescriptor", ad));
        }
    }
}
