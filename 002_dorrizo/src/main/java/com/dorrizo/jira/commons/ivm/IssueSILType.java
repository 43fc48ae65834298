/*
 * Defines the SIL type JIssue, whose values are SILIssue objects. It prints an issue as its key
 * and refuses both copying and assignment of the whole value. Field access goes first through
 * IssueFields and only then through the accessor factories kept in a static list. STRING_TO_ISSUE
 * turns a string holding an issue key into that issue by asking the current context's variable
 * resolver for a variable of that name.
 */
package com.dorrizo.jira.commons.ivm;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.jira.commons.jira.utils.IssueUtils;
import com.dorrizo.sil.lang.Caster;
import com.dorrizo.sil.lang.FieldAccessor;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.UnsupportedSILOperationException;
import com.dorrizo.sil.lang.type.AbstractNoOpsSILType;
import com.dorrizo.sil.lang.type.FieldAccessorFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IssueSILType extends AbstractNoOpsSILType<SILIssue> {


    private static final Log LOG = LogFactory.getLog(IssueSILType.class);


    /**
     * Static and shared by every instance; starts empty and is handed to the base class through
     * getFieldAccessorFactoriesList when the issue-field lookup fails.
     */
    private static final List<FieldAccessorFactory> fieldAccessorFactories = new ArrayList<FieldAccessorFactory>();

    public static final String NAME = "JIssue";

    /**
     * Single instance, created with the same id as NAME.
     */
    public static final IssueSILType INST = new IssueSILType("JIssue");

    /**
     * Creates an instance of this type from an id.
     * @param baseTypeId the id of the base type.
     */
    protected IssueSILType(String baseTypeId) {
        super(baseTypeId);
    }

    public int getCardinality() {
        return 0;
    }



    @Override
    public String getName() {
        return NAME;
    }

    public SILIssue copyObject(SILIssue object) {
        throw new UnsupportedSILOperationException("Issue type copying not supported");
    }

    public void setValue(SILIssue object, SILIssue value) {
        throw new UnsupportedSILOperationException("Cannot modify the root issue value. Operation is only valid for fields");
    }

    public String stringify(SILIssue object) {
        // A null issue stringifies to null; otherwise the result is the wrapped issue's key.
        return object != null? object.getIssue().getKey() : null;
    }

    public boolean isNull(SILIssue object) {
        return object == null;
    }

    @Override
    protected List<FieldAccessorFactory> getFieldAccessorFactoriesList() {
        return fieldAccessorFactories;
    }


    @Override
    public <RET> FieldAccessor<SILIssue, RET> getFieldAccessor(String fieldName) {
        try {
            return (FieldAccessor<SILIssue, RET>)new IssueFieldAccessor(fieldName);
        } catch (SILException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Field %s does not look like an issue field (error was: %s). Trying the " +
                        "registered field accessors next.", fieldName, e.getMessage()));
            }
            return super.getFieldAccessor(fieldName);
        }
    }



    @SuppressWarnings("unchecked")
    private class IssueFieldAccessor implements FieldAccessor<SILIssue, Object> {

        private String fieldName;

        private SILType type;

        /**
         * Normalizes the name and resolves its type at construction, so an unknown field fails
         * here rather than on first read.
         */
        private IssueFieldAccessor(String fieldName) {
            fieldName = IssueFields.normalizeName(fieldName);
            this.fieldName = fieldName;
            type = IssueFields.typeAtCheckOf(fieldName);
        }

        public Object get(SILIssue target) {
            // Reads the field from the target on every call, so later changes to the issue are
            // seen.
            return target.getFieldValue(fieldName).getObject();
        }

        public SILType<Object> getResultType() {
            return type;
        }
    }


    public static com.dorrizo.sil.lang.Caster<MutableString,SILIssue> STRING_TO_ISSUE = new com.dorrizo.sil.lang.Caster<MutableString,SILIssue>() {

        public SILType<SILIssue> getDestinationSILType() {
            return IssueSILType.INST;
        }

        /**
         * This is a cast from string to issue, like "SD-123" to the SD-123 issue, if it exists
         * @param string the string
         * @return the corresponding issue, if found.
         */
        public SILIssue cast(MutableString string) {
            String issKey = string.getValue();
            // A string not in issue key format is logged and rejected before any lookup.
            if (!IssueUtils.isIssueKeyFormat(issKey)) {
                String msg = String.format("Cannot cast string >>%s<< to an issue. Invalid issue key format. " +
                        "Are you running the script from create screen ?", issKey);
                LOG.error(msg);
                throw new SILException(msg);
            }
            // Goes through the resolver, so under an IssueVariableResolver the same cached
            // SILIssue is returned as for a script variable with that key.
            return (SILIssue)SILContext.currentContext().getVariableResolver().
                    getVariable(issKey).getValue().getObject();


        }



    };
}
