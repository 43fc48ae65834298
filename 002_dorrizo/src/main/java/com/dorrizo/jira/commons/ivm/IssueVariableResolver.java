package com.dorrizo.jira.commons.ivm;

import com.atlassian.jira.issue.MutableIssue;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.utils.IssueUtils;
import com.dorrizo.sil.lang.Variable;
import com.dorrizo.sil.lang.VariableNotDefinedException;
import com.dorrizo.sil.lang.VariableResolver;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A Variable resolver that is bound to {@link SILIssue}s and contains some special methods.
 * <ul><li>manages a cache of already retrieved Issues so that issue variables pointing to the same KEY
 * share the same SILIssue.</li>
 * <li>contains a major SILIssue, which is the issue the script is running for. Field names that are not
 * defined as variables are resolved as fields of this issue.</li>
 *</ul>
 *
 */
public abstract class IssueVariableResolver extends VariableResolver {

    private static final Log LOG = LogFactory.getLog(IssueVariableResolver.class);

    private SILIssue silIssue;
    /**
     * Keyed by issue key, so every variable for the same key works on one SILIssue and sees the
     * same changes.
     */
    private Map<String, SILIssue> uniqueIssues = new HashMap<String, SILIssue>();

    /**
     * A null issue is allowed. Then there is no main issue, and bare field names fail in
     * getVariable.
     */
    public IssueVariableResolver(MutableIssue issue) {
        if (issue != null) {
            setIssue(new SILIssue(issue));
        }
    }

    protected void setIssue(SILIssue issue) {
        silIssue = issue;
        if (issue != null) {
            uniqueIssues.put(issue.getKey(), issue);
        }
    }

    public SILIssue getIssue() {
        return silIssue;
    }

    /**
     * Applies changes on the issues and returns a collection of issues whose changes were applied.
     * @return the issues whose changes were applied
     */
    public abstract Collection<SILIssue> applyResults();


    /**
     * Resolution order: a name already defined, then an issue key (cache, then the issue manager),
     * then a normalized field name already defined, and last a new field variable on the main
     * issue.
     */
    public Variable getVariable(String name) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Issue variable resolver: Retrieving variable >>%s<<", name));
        }
        // first check if the variable is defined (first as-is, then normalized).

        if (isVariableDefined(name)) {
            Variable v = super.getVariable(name);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Issue variable resolver: >>%s<< is already defined or even used as >>%s<<", name, v.getName()));
            }
            return v;
        }

        if (IssueUtils.isIssueKeyFormat(name)) { // the format : PROJ_KEY-ISSUE_NUMBER is an issue key
            // A cached issue is reused, so changes made through another variable for the same key
            // stay visible.
            SILIssue silIss = uniqueIssues.get(name);
            if (silIss != null) {
                Variable issVar = new IssueVariable(silIss, this);
                defineGlobalVariable(issVar);
                return issVar;
            } else {
                MutableIssue iss = JiraManagers.getIssueManager().getIssueObject(name);
                if (iss != null) {
                    silIss = new SILIssue(iss);
                    uniqueIssues.put(iss.getKey(), silIss);
                    Variable issVar = new IssueVariable(silIss, this);
                    defineGlobalVariable(issVar); // this way this is available (vara = vara.field = setXX())
                    return issVar;
                } else {
                    // An unknown key falls through to field-name handling, where normalizeName may
                    // throw.
                    LOG.warn(String.format("Variable >>%s<< looks like an issue, but the key is invalid.", name));
                }
            }
        }

        String actualName = IssueFields.normalizeName(name); // this may throw a SIL exception if field is not found


        // this checks if the actual name is also defined well as a variable
        if (isVariableDefined(actualName)) {
            Variable v = super.getVariable(actualName);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Issue variable resolver: >>%s<< is already defined or even used as >>%s<<", name, actualName));
            }
            return v;
        }

        // Only bare field names reach this point; they need a main issue to read from.
        if (getIssue() == null) {
            String msg = String.format("Script is not running in the context of an issue." +
                    "Cannot get value for field %s", actualName);
            LOG.error(msg);
            throw new VariableNotDefinedException(msg,actualName);
        }

        // ok this is a new field name - we create a variable for the field of the major issue and define it globally

        Variable ret = new IssueFieldVariable(actualName, getIssue(), this);
        defineGlobalVariable(ret); // this will further allow us to simply do FIELD_NAME.xxxx without any parentheses
        return ret;
    }


    public SILIssue getCachedIssue(String key) {
        return uniqueIssues.get(key);
    }

    /**
     * A live view of the cache values, not a copy.
     */
    public Collection<SILIssue> getUniqueIssues() {
        return uniqueIssues.values();
    }

    /**
     * This method is called by field variables upon field sets, so that we can pool on which ones are set.
     * @param variable the field variable
     * @param value the new value.
     */
    public abstract void notifySetVariable(Variable variable, SILValue value) ;

}
