/*
 * Validates a workflow transition by running a SIL program against the issue. A failed result
 * becomes an InvalidInputException that stops the transition. validate reads the program name and
 * file from the descriptor arguments and interprets the file. On a non-OK result it asks
 * createInputException to build errors from the runner's result array, and falls back to a generic
 * error when none can be built.
 */
package com.dorrizo.jira.plugins.jjupin.sil;

import com.atlassian.jira.issue.MutableIssue;
import com.dorrizo.common.sys.TraceFlags;
import com.dorrizo.jira.commons.silrunner.UnifiedSilRunner;
import com.dorrizo.sil.config.SilConfigurationProvider;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;

import java.io.File;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SilValidator implements Validator {

    private final static Log LOG = LogFactory.getLog(SilValidator.class);

    @Override
    public void validate(Map transientVars, Map args, PropertySet ps) throws InvalidInputException {
        MutableIssue issue = (MutableIssue) transientVars.get("issue");

        String codeFile = (String) args.get("silfilename");
        String name = (String) args.get("silname");

        UnifiedSilRunner runner = new UnifiedSilRunner(SilConfigurationProvider.getSilHomeDirectory(), true);
        runner.interpret(issue, name, new File(codeFile), null);
        if (!runner.isResultOk()) {
            InvalidInputException ex = createInputException(runner);

            // createInputException returns null when the result array is null or has fewer than
            // two entries, so this fallback still rejects the input.
            if (ex == null) {
                ex = new InvalidInputException();
                ex.addError("Generic error (no message provided) ?!?");
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Validation for program named >>%s<< failed. Throwing.", name));
            }
            throw ex;
        }
    }

    /**
     * With three or more results, index 1 is used as the field name and index 2 as the message.
     * For example, results of length 3 holding "summary" and "Required" at those indexes give a
     * field error on summary. Unless the trace flag is set, the same text is also added as a
     * global error. With exactly two results, index 1 becomes the only global error.
     */
    private InvalidInputException createInputException(UnifiedSilRunner runner) {
        if (runner.isResultOk()) {
            LOG.error("SIL result is true, cannot create validation exception");
            return null;
        }

        InvalidInputException ex = null;
        if (runner.getResults() != null) {
            if (runner.getResults().length > 2) {
                // more fields ==> a fields error and a message error for the field!
                ex = new InvalidInputException();
                /*
                 * If the property sil.set.global.err.on.field.err is not set,
                 * also add the message as a global error.
                 */
                if (TraceFlags.isNotSet("sil.set.global.err.on.field.err")) {
                    ex.addError(runner.getResults()[2].toStringValue());
                }
                // Add always field error message specific on field pointed by result
                ex.addError(runner.getResults()[1].toStringValue(), runner.getResults()[2].toStringValue());
            } else if (runner.getResults().length > 1) {
                // only one field ==> only global
                ex = new InvalidInputException();
                ex.addError(runner.getResults()[1].toStringValue());
            }
        }
        return ex;
    }
}
