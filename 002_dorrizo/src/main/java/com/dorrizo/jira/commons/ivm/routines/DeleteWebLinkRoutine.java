/*
 * Provides a script routine that removes a web link from an issue by its numeric link id, acting
 * as the logged-in directory user. The RemoteIssueLinkManager is looked up from ComponentAccessor
 * on each call; if it is missing, the routine logs an error and throws a SILException. On success
 * it returns an empty string value.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.link.RemoteIssueLinkManager;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.jira.commons.jira.user.CurrentUserHelper;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteWebLinkRoutine extends AbstractRoutine<MutableString> {

    /**
     * logger
     */
    private static final Log LOG = LogFactory.getLog(DeleteWebLinkRoutine.class);

    /**
     * One number parameter, the id of the link to remove.
     */
    private static final SILType[] types = {TypeInst.NUMBER};

    /**
     * Constructor.
     *
     * @param name the routine name
     */
    public DeleteWebLinkRoutine(String name) {
        super(name, types);
    }

    @Override
    protected SILValue<MutableString> executeRoutine(SILContext ctx, List<SILValue> params) {
        // Script numbers arrive as doubles; the cast truncates toward zero, so 42.9 becomes link
        // id 42.
        long linkId = (long) params.get(0).toDoubleValue();

        RemoteIssueLinkManager mgr = ComponentAccessor.getComponentOfType(RemoteIssueLinkManager.class);
        if (mgr != null) {
            // The removal runs as the logged-in directory user from CurrentUserHelper.
            mgr.removeRemoteIssueLink(linkId, CurrentUserHelper.getLoggedInDirectoryUser());
        } else {
            String msg = "Cannot get RemoteIssueLinkManager";
            LOG.error(msg);
            // A missing manager stops the script with a SILException.
            throw new SILException(msg);
        }

        // The result carries no data; the empty string marks completion.
        return SILValueFactory.string();
    }

    @Override
    public String getParams() {
        return "(linkId)";
    }

    @Override
    public SILType<MutableString> getReturnType() {
        return TypeInst.STRING;
    }

}
