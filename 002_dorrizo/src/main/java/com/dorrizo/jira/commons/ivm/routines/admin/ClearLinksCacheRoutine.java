/*
 * Gives the scripting language a routine that takes no arguments and clears the issue link
 * manager's cache. It returns a value built from its string return type, whether or not the clear
 * happened. The link manager is looked up on each call rather than held in a field.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.jira.issue.link.IssueLinkManager;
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

@SuppressWarnings("serial")
public class ClearLinksCacheRoutine extends AbstractRoutine<MutableString> {

    private static final Log LOG = LogFactory.getLog(ClearLinksCacheRoutine.class);

    private static final SILType<MutableString> RET_TYPE = TypeInst.STRING;

    /**
     * Empty parameter signature: the routine is declared with zero arguments, which matches the
     * "()" that getParams reports.
     */
    @SuppressWarnings("rawtypes")
    private static SILType[] types = new SILType[0];

    public ClearLinksCacheRoutine(String name) {
        super(name, types);
    }

    @SuppressWarnings({ "rawtypes" })
    @Override
    protected SILValue<MutableString> executeRoutine(SILContext context, List<SILValue> params) {
        IssueLinkManager issueLinkManager = JiraManagers.getIssueLinkManager();
        // When no link manager can be obtained, nothing is cleared and the call still returns
        // normally, so a script cannot tell this case from a successful clear.
        if (issueLinkManager == null) {
            LOG.debug("IssueLinkManager is null ?!");
            return SILValueFactory.ofType(getReturnType());
        }
        issueLinkManager.clearCache();
        return SILValueFactory.ofType(getReturnType());
    }

    @Override
    public SILType<MutableString> getReturnType() {
        return RET_TYPE;
    }

    @Override
    public String getParams() {
        return "()";
    }

}
