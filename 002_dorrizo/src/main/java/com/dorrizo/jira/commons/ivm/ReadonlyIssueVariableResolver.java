package com.dorrizo.jira.commons.ivm;

import com.atlassian.jira.issue.MutableIssue;
import com.dorrizo.sil.lang.SILInterpreter;
import com.dorrizo.sil.lang.Variable;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is an implementation of IssueVariableResolver that does not save
 * any results.
 */
public class ReadonlyIssueVariableResolver extends IssueVariableResolver {

    private static final Log LOG = LogFactory.getLog(ReadonlyIssueVariableResolver.class);

    public ReadonlyIssueVariableResolver(SILInterpreter interpreter, MutableIssue issue) {
        super(issue);
        // the interpreter is not needed in this case.
    }

    @Override
    public Collection<SILIssue> applyResults() {
        LOG.debug("Read only : not saving any issue variables");
        // Returns a new, modifiable list, because IssueSILInterpreter.interpret adds the main
        // issue to it.
        return new ArrayList<SILIssue>(); // nothing to save
    }

    /**
     * Field sets still change the in-memory SILIssue, so the script sees its own changes, but
     * nothing is saved.
     */
    public void notifySetVariable(Variable issueVariable, SILValue value) {
        // read only: changes are not tracked.
    }
}
