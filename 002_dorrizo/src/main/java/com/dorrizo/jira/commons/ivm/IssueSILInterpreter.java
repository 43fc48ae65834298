/*
 * Runs a SIL script for one issue. createContext puts the issue, the read-only flag and any extra
 * meta-information on the context, installs an issue-aware variable resolver, and keeps that
 * context in savedContext. After the script runs, interpret asks the resolver to apply its
 * changes. It then runs queued post actions, but only when PostActionsHolder.init reports this as
 * the main run on the thread, so nested runs leave post actions to the outer one. On any exception
 * it deindexes the issues listed under "created.issues" and rethrows.
 */
package com.dorrizo.jira.commons.ivm;

import com.atlassian.jira.issue.MutableIssue;
import com.dorrizo.common.sys.TraceFlags;
import com.dorrizo.jira.commons.jira.utils.IssueUtils;
import com.dorrizo.sil.lang.Routine;
import com.dorrizo.sil.lang.RoutineResolver;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILInterpreter;
import com.dorrizo.sil.lang.SILScriptParameters;
import com.dorrizo.sil.lang.SILScriptSource;
import com.dorrizo.sil.lang.grammar.SilParseException;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An interpreter, with added functionality:
 * <ul><li>Sets the 'issue', 'readOnly' and any additional meta-information on the context.</li>
 * <li>Sets a special IssueVariableResolver that handles the issue variables changes upon execution of the script.</li>
 * </ul>
 */
public class IssueSILInterpreter extends SILInterpreter {

    public static final String TRACE_FLAG_SKIP_INDEXING = "sil.issue.interpreter.skip.indexing";

    private static final Log LOG = LogFactory.getLog(IssueSILInterpreter.class);

    private MutableIssue issue;

    private boolean readOnly;

    /**
     * interpret reads the variable resolver from here after super.interpret returns, so it holds
     * whatever context createContext built last.
     */
    private SILContext savedContext;

    /**
     * Optional extra entries that createContext copies after "issue" and "readOnly"; null means
     * there are none.
     */
    private Map<String, ?> metaInfo = null;



    /**
     * Used only by getRoutines to build a context with no script, environment, issue or
     * parameters; the String[] cast picks that super constructor overload.
     */
    private IssueSILInterpreter(){
        super(null, null, (String[])null);
    }



    /**
     * Delegates with metaInfo set to null.
     */
    public IssueSILInterpreter(SILScriptSource source,
                               Map<String, String> env,
                               String[] namedParams,
                               MutableIssue issue,
                               boolean readOnly) {
        this(source, env, namedParams, issue, readOnly, null);
    }

    public IssueSILInterpreter(SILScriptSource source,
                               Map<String, String> env,
                               String[] namedParams,
                               MutableIssue issue,
                               boolean readOnly,
                               Map<String, ?> metaInfo) {
        super(source, env, namedParams);
        this.issue = issue;
        this.readOnly = readOnly;
        this.metaInfo = metaInfo;
    }

    public IssueSILInterpreter(SILScriptSource source,
                               Map<String, String> env,
                               SILScriptParameters namedParams,
                               MutableIssue issue,
                               boolean readOnly,
                               Map<String, ?> metaInfo) {
        super(source, env, namedParams);
        this.issue = issue;
        this.readOnly = readOnly;
        this.metaInfo = metaInfo;
    }

    /**
     * Delegates with metaInfo set to null.
     */
    public IssueSILInterpreter(SILScriptSource source, Map<String, String> env, SILScriptParameters namedParams, MutableIssue issue, boolean readOnly) {
        this(source, env, namedParams, issue, readOnly, null);
    }

    @Override
    protected SILContext createContext() {
        SILContext context = super.createContext();

        context.setMetaInformation("issue", issue);
        context.setMetaInformation("readOnly", readOnly);
        if (metaInfo != null) {
            for (Map.Entry<String, ?> me : metaInfo.entrySet()) {
                context.setMetaInformation(me.getKey(), me.getValue());
            }
        }

        // A read-only run gets the resolver that saves nothing; otherwise the trace flag chooses
        // between two resolvers, all built over the same issue. The resolver must be an
        // IssueVariableResolver because interpret casts it back to that type.
        context.setVariableResolver(readOnly ? new ReadonlyIssueVariableResolver(this, issue) : TraceFlags.isSet("sil.issue.immediate.save") ? new ImmediateIssueVariableResolver(issue) : new DefaultIssueVariableResolver(issue));
        // Each context gets its own fresh RoutineResolver.
        context.setRoutineResolver(new RoutineResolver());
        savedContext = context;
        return context;
    }

    /**
     * Builds a throwaway interpreter and context only to read the routines that a new
     * RoutineResolver offers.
     */
    public static Map<String, Routine> getRoutines() {
        IssueSILInterpreter mock = new IssueSILInterpreter();
        SILContext context = mock.createContext();
        return context.getRoutineResolver().getRoutines();
    }


    @Override
    public SILValue[] interpret() throws SilParseException {
        // True only for the first run on this thread since the last cleanup; nested interpreters
        // started during the script get false.
        boolean isMain = PostActionsHolder.init();
        SILValue[] ret;

        try {

            ret = super.interpret();
            LOG.debug("Applying results ...");
            // Relies on createContext having installed one of the IssueVariableResolver
            // subclasses.
            IssueVariableResolver ivr = (IssueVariableResolver)savedContext.getVariableResolver();
            Collection<SILIssue> issues = ivr.applyResults();
            // The major issue is appended to the applied ones so post actions also see it; for a
            // read-only run the list is empty before this step.
            issues.add(ivr.getIssue());
            if (isMain) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Executing  post- actions ...");
                }
                // hasPostActions is checked again on each pass, so an action queued while another
                // executes is also run before the loop ends.
                while (PostActionsHolder.hasPostActions()) {
                    PostSilAction action = PostActionsHolder.nextPostAction();
                    if (action != null) {
                        action.setup(issues);
                        action.execute();
                    }
                }
            }

        } catch (Exception ex) {
            // Issues recorded under the "created.issues" meta key are removed from the index
            // before the original exception is rethrown.
            LOG.debug("Caught exception, deindexing created issues.");
            List<MutableIssue> createdIssues = (List<MutableIssue>) savedContext.
                    getMetaInformation("created.issues");
            if (createdIssues != null) {
                for (MutableIssue createdIssue : createdIssues) {
                    IssueUtils.deindexIssue(createdIssue);
                }
            }
            throw ex;
        } finally {
            // Only the main run resets the thread's holder, so a nested run does not wipe the
            // queue of the run around it.
            if (isMain) {
                PostActionsHolder.cleanup();
            }
        }

        LOG.debug("Issue SIL Interpreter: Done.");
        return ret;
    }

    /**
     * The copy gets this interpreter's issue and read-only flag and the given context's
     * environment; metaInfo is not passed on.
     */
    @Override
    public SILInterpreter getInterpreterCopy(SILScriptSource source, SILContext context, SILScriptParameters parameters) {
        return new IssueSILInterpreter(source, context.getEnvironment(), parameters, issue, readOnly);
    }

}
