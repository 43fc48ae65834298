package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.ivm.IssueFields;
import com.dorrizo.jira.commons.ivm.IssueVariable;
import com.dorrizo.jira.commons.ivm.SILIssue;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Returns the names of the standard and custom Jira fields available for the
 * issue passed as a string argument, that is, that can be read by a SIL routine
 * executed on that issue. A second, optional Boolean argument may specify
 * whether fields with a null value should be included. By default they are not
 * returned.
 */
public class GetIssueFieldNamesRoutine
    extends AbstractRoutine<KeyableArraySILObject<MutableString>> {
    private static final Log LOG = LogFactory.getLog(
        GetIssueFieldNamesRoutine.class);
    /**
     * Two accepted signatures: issue key alone, or issue key plus the flag for including null
     * fields.
     */
    private static final SILType[][] TYPES = new SILType[][] {
            { TypeInst.STRING },
            { TypeInst.STRING, TypeInst.BOOLEAN }
        };

    public GetIssueFieldNamesRoutine(String name) {
        super(name, TYPES);
    }

    @Override
    protected SILValue<KeyableArraySILObject<MutableString>> executeRoutine(
        SILContext context, List<SILValue> params) {
        String issueKey = StringUtils.trim(params.get(0)
                                                 .toStringValue());

        // A missing key or an unknown issue returns an empty array instead of failing the script.
        if (null == issueKey) {
            LOG.error("Cannot get field names for a null issue!");

            return SILValueFactory.stringArray();
        }

        MutableIssue issue = JiraManagers.getIssueManager().getIssueObject(issueKey);

        if (null == issue) {
            LOG.error(String.format(">>%s<< is not a valid issue key", issueKey));

            return SILValueFactory.stringArray();
        }

        // by default null fields are left out
        boolean getNullFields = false;

        // The flag is present only when the two-argument signature was used.
        if (params.size() > 1) {
            getNullFields = params.get(1)
                                  .toBoolValue();
        }

        // Assumes the variable resolver yields an IssueVariable for this key.
        SILIssue silIssue = ((IssueVariable) context.getVariableResolver()
                                                    .getVariable(issueKey)).getSilIssue();

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Retrieving standard fields names for issue %s",
                    issueKey));
        }

        List<String> ret = new ArrayList<>();

        // Standard fields come first, then custom fields, so the result keeps that order.
        for (String stdVar : IssueFields.getStandardVariables()) {
            String field = checkValidVariable(silIssue, stdVar, getNullFields);

            if (field != null) {
                ret.add(field);
            }
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format(
                    "Retrieving custom fields names for issue %s", issueKey));
        }

        // get all custom fields
        List<CustomField> cfs = JiraManagers.getCustomFieldManager()
                                            .getCustomFieldObjects(issue);

        for (CustomField cf : cfs) {
            // Custom fields are reported by their id, not by their display name.
            String field = checkValidVariable(silIssue, cf.getId(), getNullFields);

            if (field != null) {
                ret.add(field);
            }
        }

        return SILValueFactory.stringArray(ret);
    }

    @Override
    public SILType<KeyableArraySILObject<MutableString>> getReturnType() {
        return TypeInst.STRING_ARR;
    }

    @Override
    public String getParams() {
        return "(key [, getNullFields])";
    }

    /** Gets the field value of variable and returns the variable if it could be read and is not null, or null fields are gathered.*/
    private String checkValidVariable(SILIssue silIssue, String variable, boolean gatherNullFields) {
        SILValue value = null;

        try {
            value = silIssue.getFieldValue(variable);
        } catch (Exception ex) {
            LOG.warn(String.format(
                    "Error (%s) occurred while trying to get name for field (%s), skipping ...",
                    ex.getMessage(), variable), ex);
        }

        if (null != value) {
            // A read that succeeds with a null value is kept only when gatherNullFields is set.
            if (gatherNullFields || !value.isNull()) {
                return variable;
            }
        }

        return null;
    }
}
