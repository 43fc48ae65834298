/*
 * Visitor that groups workflow SIL usages by script file: each condition, post function or
 * validator visit reads the file name from the descriptor's "silfilename" argument and records a
 * WorkflowActionSilEntry tagged with the matching program type. One instance accumulates entries
 * across every workflow it is passed to, and getResult returns that live map, not a copy.
 */
package com.dorrizo.jira.plugins.jjupin.utils;

import com.atlassian.jira.workflow.JiraWorkflow;
import com.dorrizo.jira.commons.usage.Usage;
import com.dorrizo.jira.plugins.commons.rest.utils.SilEntry;
import com.dorrizo.jira.plugins.commons.rest.utils.SilEntryVisitor;
import com.dorrizo.jira.plugins.commons.rest.utils.SilProgramType;
import com.dorrizo.jira.plugins.jjupin.utils.entry.WorkflowActionSilEntry;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SilEntryFileSetVisitor implements SilEntryVisitor {
    /**
     * Maps each script File to every usage found so far; a file appears only once it has at least
     * one entry.
     */
    Map<File, Set<Usage>> result = new HashMap<File, Set<Usage>>();

    public void visit(JiraWorkflow wf, ActionDescriptor ad, ConditionDescriptor cd) {
        Map args = cd.getArgs();

        // Requires the "silfilename" argument: a missing value gives new File(null), which throws
        // NullPointerException.
        File f = new File( (String) args.get("silfilename"));

        saveEntry(f, new WorkflowActionSilEntry(wf, ad, SilProgramType.SIL_CONDITION));
    }

    public void visit(JiraWorkflow wf, ActionDescriptor ad, FunctionDescriptor fd) {
        Map args = fd.getArgs();

        File f = new File( (String) args.get("silfilename"));

        saveEntry(f, new WorkflowActionSilEntry(wf, ad, SilProgramType.SIL_POST_FUNCTION));
    }

    public void visit(JiraWorkflow wf, ActionDescriptor ad, ValidatorDescriptor vd) {
        Map args = vd.getArgs();

        File f = new File( (String) args.get("silfilename"));

        saveEntry(f, new WorkflowActionSilEntry(wf, ad, SilProgramType.SIL_VALIDATOR));        
    }

    /**
     * Nothing to do at workflow boundaries, because every entry carries its own workflow and
     * action.
     */
    public void visitStarts(JiraWorkflow wf) {}

    public void visitEnds(JiraWorkflow wf) {}

    private void saveEntry(File f, SilEntry silEntry) {
        Set<Usage> set = result.get(f);

        // The set is created on first use for a file; adding the same entry twice keeps one copy,
        // by Usage equality.
        if (set == null) {
            set = new HashSet<Usage>();
            result.put(f, set);
        }

        set.add(silEntry);
    }

    public Map<File, Set<Usage>> getResult() {
        return result;
    }
}
