package com.dorrizo.jira.commons.ivm;

import com.dorrizo.sil.lang.SILException;

import java.util.Collection;

/**
 * An action that is executed after the main script has been interpreted and its results applied.
 *
 */
public interface PostSilAction {

    /**
     * Setup some data context, like the variables that have been modified
     * @param modifiedIssues the issues that have been modified.
     */
    void setup(Collection<SILIssue> modifiedIssues);

    /**
     * Executes this post action.
     * @throws SILException in case of error
     */
    void execute() throws SILException;


}
