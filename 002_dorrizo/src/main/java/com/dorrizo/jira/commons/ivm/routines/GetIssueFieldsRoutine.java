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

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Get the values of the fields from an issue<br>
 *
 * Parameters:<br>
 *   #0: <<String>> ... The key of a valid issue<br>
 *   #1: <<Boolean>>.. Should the return values contain empty entries<br>
 */
public class GetIssueFieldsRoutine
    extends AbstractRoutine<KeyableArraySILObject<MutableString>> {
    private static final Log LOG = LogFactory.getLog(
        GetIssueFieldsRoutine.class);
    /**
     * Two accepted signatures: issue key alone, or issue key plus the flag for including null
     * fields.
     */
    private static final SILType[][] TYPES = new SILType[][] {
            { TypeInst.STRING },
            { TypeInst.STRING, TypeInst.BOOLEAN }
        };

    public GetIssueFieldsRoutine(String name) {
        super(name, TYPES);
    }

    @Override
    protected SILValue<KeyableArraySILObject<MutableString>> executeRoutine(SILContext context, List<SILValue> params) {
        // Created up front so both early exits return the same empty array.
        SILValue<KeyableArraySILObject<MutableString>> ret = SILValueFactory.stringArray();
        String issueKey = StringUtils.trim(params.get(0).toStringValue());

        if (issueKey == null) {
            LOG.error("Cannot get field values for a null issue!");

            return ret;
        }

        MutableIssue issue = JiraManagers.getIssueManager().getIssueObject(
                issueKey);

        if (issue == null) {
            LOG.error(String.format(">>%s<< is not a valid issue key", issueKey));

            return ret;
        }

        // by default null fields are left out
        boolean getNullFields = false;

        // The flag is present only when the two-argument signature was used.
        if (params.size() > 1) {
            getNullFields = params.get(1)
                                  .toBoolValue();
        }

        // Assumes the variable resolver yields an IssueVariable for this key.
        SILIssue silIssue = ((IssueVariable) context.getVariableResolver().getVariable(
                    issueKey)).getSilIssue();
        LOG.debug(String.format("Retrieving standard fields values for issue %s",
                issueKey));

        // Standard fields are added first, then custom fields, each keyed by its field name or id.
        for (String stdVar : IssueFields.getStandardVariables()) {
            addField(silIssue, ret, stdVar, getNullFields);
        }

        LOG.debug(String.format("Retrieving custom fields values for issue %s",
                issueKey));

        List<CustomField> cfs = JiraManagers.getCustomFieldManager().getCustomFieldObjects(
                issue);

        for (CustomField cf : cfs) {
            // Custom field entries are keyed by the field id, not by its display name.
            addField(silIssue, ret, cf.getId(), getNullFields);
        }

        return ret;
    }

    @Override
    public SILType<KeyableArraySILObject<MutableString>> getReturnType() {
        return TypeInst.STRING_ARR;
    }

    @Override
    public String getParams() {
        return "(key [, getNullFields])";
    }

    /**
     * Adds the field with fieldName to the result. Result SILValue is
     * expected to be a KeyableArraySILValue<MutableString>.
     *
     * @param silIssue Issue to get the field value from
     * @param result KeyableArraySILValue<MutableString> that gets the result
     * @param variable fieldname to put the value in
     * @param getNullFields if null fields should be in here
     */
    private void addField(SILIssue silIssue, SILValue result, String variable,
        boolean getNullFields) {
        SILValue value = null;

        try {
            value = silIssue.getFieldValue(variable);
        } catch (Exception ex) {
            LOG.warn(String.format(
                    "Error (%s) occurred while trying to get value for field (%s), skipping ...",
                    ex.getMessage(), variable), ex);
        }

        // Each value is converted to string because the result is a string array. A failed read
        // leaves value null, so that field is skipped.
        value = (value != null) ? value.to(TypeInst.STRING) : null;

        // A successful read with a null value is stored only when getNullFields is set.
        if ((value != null) && (!value.isNull() || getNullFields)) {
            // Stores the value under the field name, so the result works as a key-to-value map.
            result.getIndex(variable)
                  .setValue(value);
        }
    }
}
