/*
 * Runs a SIL program as a workflow post function. It takes the issue from the transient variables
 * and the program name and file path from the function's arguments, then interprets that file
 * against the issue. Flushing of the local return store is prohibited for the whole run.
 */
package com.dorrizo.jira.plugins.jjupin.sil;

import com.atlassian.jira.issue.MutableIssue;
import com.dorrizo.jira.commons.silrunner.UnifiedSilRunner;
import com.dorrizo.jira.plugins.jjupin.livevalidator.LocalReturnStore;
import com.dorrizo.sil.config.SilConfigurationProvider;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.io.File;
import java.util.Map;

public class SilPostFunction implements FunctionProvider {

    @Override
    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        // The finally block clears the flag even when interpretation throws, so a failed run does
        // not leave flushing blocked for later callers.
        try {
            // Set a flag to prevent auto-flushing of local return store
            LocalReturnStore.prohibitFlushing();

            MutableIssue issue = (MutableIssue) transientVars.get("issue");

            // These argument keys are the ones that WorkflowSilFunctionFactory.getDescriptorParams
            // writes into the descriptor.
            String codeFile = (String) args.get("silfilename");
            String name = (String) args.get("silname");

            UnifiedSilRunner runner = new UnifiedSilRunner(SilConfigurationProvider.getSilHomeDirectory(), false);
            runner.interpret(issue, name, new File(codeFile), null);
        } finally {
            // Clear the flag again
            LocalReturnStore.clearProhibitFlushingFlag();
        }
    }
}
