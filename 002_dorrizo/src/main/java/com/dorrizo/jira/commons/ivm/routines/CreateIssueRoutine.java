/*
 * Provides a script routine that creates an issue from script parameters and returns the new issue
 * key as a string. It reads and trims the arguments, and the long form also builds a components
 * array, due date, estimate in seconds, security level and a custom field map. It then hands
 * everything to IssueUtils.create and appends the created issue to a list kept in the SILContext
 * meta information. A missing issue type or a JiraOperationException is only logged, and the
 * script then gets an empty string instead of a key.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.issue.MutableIssue;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.utils.IssueUtils;
import com.dorrizo.jira.commons.jira.utils.JiraOperationException;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateIssueRoutine extends AbstractRoutine<MutableString> {

    /**
     * logger
     */
    private static final Log LOG = LogFactory.getLog(CreateIssueRoutine.class);

    /**
     * Two accepted signatures: four strings (project key, parent issue key, issue type, summary),
     * or those four followed by priority, description, a components array, a due date, an estimate
     * interval, a security level and a string array of custom field name/value pairs.
     */
    private static final SILType[][] TYPES = {
        {TypeInst.STRING, TypeInst.STRING, TypeInst.STRING, TypeInst.STRING},
        {TypeInst.STRING, TypeInst.STRING, TypeInst.STRING, TypeInst.STRING,
            TypeInst.STRING, TypeInst.STRING, TypeInst.STRING_ARR, TypeInst.DATE, TypeInst.INTERVAL,
            TypeInst.STRING, TypeInst.STRING_ARR}};

    /**
     * Key under which the list of issues created in a script run is kept in the SILContext meta
     * information; it is public, so code outside this class can look the list up by the same key.
     */
    public static final String CREATED_ISSUES_META = "created.issues";

    /**
     * Constructor.
     *
     * @param name the routine name
     */
    public CreateIssueRoutine(String name) {
        super(name, TYPES);
    }

    @Override
    public SILValue<MutableString> executeRoutine(SILContext ctx, List<SILValue> params) {
        String projectKey = StringUtils.trim(params.get(0).toStringValue());
        String parentIssueKey = StringUtils.trim(params.get(1).toStringValue());
        String issueTypeKey = StringUtils.trim(params.get(2).toStringValue());
        String issueSummary = StringUtils.trim(params.get(3).toStringValue());
        String priority = null;
        String description = null;
        String[] components = null;
        Calendar dueDate = null;
        long estimate = 0;
        String securityLevel = null;
        Map<String, String> customFieldsValues = null;
        // More than four parameters means the long signature was matched, so indexes 4 to 10 are
        // all read.
        if (params.size() > 4) {
            priority = StringUtils.trim(params.get(4).toStringValue());
            description = StringUtils.trim(params.get(5).toStringValue());

            SILValue<?> cmptsSil = params.get(6);
            Collection<String> cmpts = cmptsSil.toStringArray();
            // A null component collection becomes an empty array rather than null.
            components = new String[cmpts != null ? cmpts.size() : 0];
            if (cmpts != null) {
                components = cmpts.toArray(components);
            }

            dueDate = params.get(7).toDateValue();
            // The interval is converted from milliseconds to whole seconds by integer division;
            // for example, 90500 ms becomes 90.
            estimate = params.get(8).toIntervalValue().toMillis() / 1000;
            securityLevel = StringUtils.trim(params.get(9).toStringValue());

            // SPEC: field mappings is a list of name,value pairs
            // so, we must read as name, get next val as value
            customFieldsValues = new HashMap<String, String>();
            SILValue<?> silCfValues = params.get(10);
            Collection<String> cfvals = silCfValues != null ? silCfValues.toStringArray() : null;
            if (cfvals != null) {
                // Even positions hold names and odd positions their values: for
                // ["Team","Blue","Size","M"] the map gets Team=Blue and Size=M. A trailing name
                // with no value is dropped, and a repeated name keeps its last value.
                int c = 0;
                String name = null;
                for (String s : cfvals)
                    if ((c++ % 2) == 0)
                        name = s;
                    else
                        customFieldsValues.put(name, s);
            }
        }

        if (LOG.isDebugEnabled())
            LOG.debug(String.format("Creating new issue using [%s,%s,%s,%s]", projectKey, parentIssueKey, issueTypeKey, issueSummary));
        // Only the issue type is checked before creation; the failure returns an empty string
        // value rather than raising a SILException.
        if (StringUtils.trim(issueTypeKey) == null) {
            String msg = "Cannot create issue with null issue type.";
            LOG.error(msg);
            return SILValueFactory.string();
        }

        // try to create the new issue
        MutableIssue createdIssue = null;
        try {
            // With the short signature, priority, description, components, due date, security
            // level and the field map are all passed as null, and the estimate as 0.
            createdIssue = IssueUtils.create(projectKey, issueTypeKey, issueSummary, parentIssueKey, priority, description, components, dueDate, estimate, securityLevel, customFieldsValues);

            // Store the new issue into the execution context
            @SuppressWarnings("unchecked")
            List<MutableIssue> createdIssues = (List<MutableIssue>) ctx.getMetaInformation(CREATED_ISSUES_META);
            // The list is created on the first successful creation and stored in the context, so
            // later calls in the same context append to the same list.
            if (createdIssues == null) {
                createdIssues = new ArrayList<MutableIssue>();
                ctx.setMetaInformation(CREATED_ISSUES_META, createdIssues);
            }
            createdIssues.add(createdIssue);
        } catch (JiraOperationException operationException) {
            // some error occurred: report it back to the script
            String msg = String.format("Cannot save new issue; error was %s", operationException);
            // Creation failures are only logged; the script receives an empty string instead of
            // the key.
            LOG.error(msg);
            return SILValueFactory.string();
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Created issue >>%s<<", createdIssue.getKey()));
        }

        // return the new issue key
        return SILValueFactory.string(createdIssue.getKey());
    }

    @Override
    public String getParams() {
        return "(projectKey, parentIssueKey, issueType, summary [, priority, description, components, due date, estimate, security level, field_mappings])";
    }

    @Override
    public SILType<MutableString> getReturnType() {
        return TypeInst.STRING;
    }
}
