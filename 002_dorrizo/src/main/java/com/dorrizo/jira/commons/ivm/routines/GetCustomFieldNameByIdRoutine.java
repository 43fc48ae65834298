/*
 * Resolves a custom field's display name from its id for SIL scripts. The single argument may be a
 * key such as "customfield_10010", whose numeric suffix is parsed, or a plain number, which is
 * taken from the value's numeric form. The id is then looked up in Jira's custom field manager. A
 * missing argument, an unparsable suffix or an unknown id each log an error and yield an empty
 * string instead of failing the script.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.issue.fields.CustomField;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Routine that gets customfield name based on custom field id
 */
public class GetCustomFieldNameByIdRoutine extends AbstractRoutine<MutableString> {
    private static final Log LOG = LogFactory.getLog(GetCustomFieldNameByIdRoutine.class);
    /**
     * One string parameter, either the field key or the bare numeric id.
     */
    private static SILType[] types = new SILType[] {
            TypeInst.STRING
        };

    public GetCustomFieldNameByIdRoutine(String ns) {
        super(ns, types);
    }

    @Override
    protected SILValue<MutableString> executeRoutine(SILContext silContext, List<SILValue> params) {
        SILValue customfieldIdSIL = params.get(0);

        if (customfieldIdSIL == null) {
            LOG.error("No customfield id provided.");

            return SILValueFactory.string();
        }

        String customfieldId = customfieldIdSIL.toStringValue();
        long cfId;

        // In key form the text after the last underscore is used, so "customfield_10010" gives
        // "10010" and then 10010.
        if (customfieldId.contains("customfield_")) {
            String potentialId = customfieldId.substring(customfieldId.lastIndexOf("_") + 1, customfieldId.length());

            try {
                // A non-numeric suffix such as "customfield_abc" throws here. The exception is
                // caught and reported as an unknown field.
                cfId = Long.valueOf(potentialId).longValue();
            } catch (Exception e) {
                LOG.error(String.format("No custom field with id: >>%s<<", customfieldIdSIL));

                return SILValueFactory.string();
            }
        } else {
            // In plain form the numeric value is truncated by the long cast, so 10010.7 becomes
            // 10010.
            cfId = (long) customfieldIdSIL.toDoubleValue();
        }

        CustomField customField = JiraManagers.getCustomFieldManager().getCustomFieldObject(Long.valueOf(cfId));

        // An unknown id ends the same way as a parse failure: it is logged and an empty string is
        // returned.
        if (customField == null) {
            LOG.error(String.format("No custom field with id: >>%s<<", customfieldIdSIL));

            return SILValueFactory.string();
        }

        return SILValueFactory.string(customField.getName());
    }

    @Override
    public SILType<MutableString> getReturnType() {
        return TypeInst.STRING;
    }

    @Override
    public String getParams() {
        return "(customfieldId)";
    }
}
