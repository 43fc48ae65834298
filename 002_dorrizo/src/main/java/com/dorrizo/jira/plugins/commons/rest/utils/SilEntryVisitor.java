/*
 * Callbacks for walking a JIRA workflow. There is one visit overload for each kind of descriptor
 * held on an action (condition, function, validator), plus hooks that receive only the workflow.
 */
package com.dorrizo.jira.plugins.commons.rest.utils;

import com.atlassian.jira.workflow.JiraWorkflow;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

public interface SilEntryVisitor
{
    public void visitStarts( JiraWorkflow wf );
    
    /**
     * The overload is chosen at compile time from the static type of the descriptor argument.
     */
    public void visit( JiraWorkflow wf, ActionDescriptor ad, ConditionDescriptor cd );
    
    public void visit( JiraWorkflow wf, ActionDescriptor ad, FunctionDescriptor cd );
    
    public void visit( JiraWorkflow wf, ActionDescriptor ad, ValidatorDescriptor cd );
    
    public void visitEnds( JiraWorkflow wf );
}
