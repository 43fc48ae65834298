/*
 * Script routine that links two issues by link type name through IssueUtils.link. It returns an
 * empty string on every path; missing keys, a missing link type and a failed link are only logged,
 * so a script cannot tell from the return value whether the link was made.
 */
package com.dorrizo.jira.commons.ivm.routines;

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

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LinkIssueRoutine extends AbstractRoutine<MutableString> {

    private static final Log LOG = LogFactory.getLog(LinkIssueRoutine.class);
    
    private static SILType[] types = { TypeInst.STRING, TypeInst.STRING, TypeInst.STRING };
    
    public LinkIssueRoutine(String name) {
        super(name, types);
    }

    @Override
    protected SILValue<MutableString> executeRoutine(SILContext context,
            List<SILValue> params) {
        
        String issueKey1 = StringUtils.trim(params.get(0).toStringValue());
        String issueKey2 = StringUtils.trim(params.get(1).toStringValue());
        // The same empty value is returned on success and on every failure.
        SILValue<MutableString> ret = SILValueFactory.string();
        
        // Both keys are checked before the link type is read; a key that trims to null counts as
        // missing and stops the routine.
        if (issueKey1 == null || issueKey2 == null) {
            LOG.error("Cannot link a null issue!");
            return ret;
        }
        
        String issueLinkType = StringUtils.trim(params.get(2).toStringValue());
        if (issueLinkType == null) {
            LOG.error("Cannot create a null link type!");
            return ret;
        }
        
        try {
            // Only a JiraOperationException is caught and logged here; any other exception
            // propagates to the caller.
            IssueUtils.link(issueKey1, issueKey2, issueLinkType);
        } catch (JiraOperationException e) {
            LOG.error("Could not link issues, error was: ", e);
        }
        
        return ret;
    }

    @Override
    public String getParams() {
        return "(issueKey1, issueKey2, issueLinkTypeName)";
    }

    @Override
    public SILType<MutableString> getReturnType() {
        return TypeInst.STRING;
    }
}
