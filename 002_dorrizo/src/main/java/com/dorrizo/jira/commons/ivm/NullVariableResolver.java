/*
 * Resolves names when no issue data is available. When the base resolver has no variable of that
 * name, it defines a global, typed variable instead of fetching anything: JIssue for a name in
 * issue key format, or the IssueFields type for a known field name. For any other name the
 * original VariableNotDefinedException is rethrown.
 */
package com.dorrizo.jira.commons.ivm;

import com.dorrizo.jira.commons.jira.utils.IssueUtils;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.Variable;
import com.dorrizo.sil.lang.VariableImpl;
import com.dorrizo.sil.lang.VariableNotDefinedException;
import com.dorrizo.sil.lang.VariableResolver;

public class NullVariableResolver extends VariableResolver {

    private static final long serialVersionUID = -5993401593677595336L;

    public NullVariableResolver() {
    }


    @Override
    public Variable getVariable(String formalName) {
        try {
            // An already defined variable always wins over the issue-key and field rules below.
            return super.getVariable(formalName);
        } catch (VariableNotDefinedException e) {
            // is this an issue key format, by some chance ?
            if (IssueUtils.isIssueKeyFormat(formalName)) {
                // this is an issue - let's assume any field may be accessed
                VariableImpl v = new VariableImpl<SILIssue>(formalName, IssueSILType.INST);
                defineGlobalVariable(v);
                return v;
            }
            String normalizedName = null;
            // If normalization fails, the original exception is rethrown, so the caller sees the
            // name as written rather than the field lookup error.
            try {
                normalizedName = IssueFields.normalizeName(formalName); // get the normalized name
            } catch (SILException ex) {
                throw e;
            }

            try {
                // The normalized name may already be defined, for example by an earlier lookup
                // through a different spelling.
                return super.getVariable(normalizedName);
            } catch (VariableNotDefinedException ex) {
                SILType silType = IssueFields.typeAtCheckOf(normalizedName);
                // A null type means the field cannot be typed, so the name is reported as
                // undefined.
                if (silType != null) {
                    VariableImpl v = new VariableImpl(normalizedName, silType);
                    defineGlobalVariable(v);
                    return v;
                }
                throw e;
            }
        }
    }


}
