/*
 * Returns the fields of one remote (web) issue link as a SIL string array, looked up by its
 * numeric id. The RemoteIssueLinkManager is fetched from ComponentAccessor on every call. If the
 * manager is unavailable, the routine throws SILException. If no link has that id, it logs at
 * debug level and returns the no-argument stringArray() value. Otherwise it returns nine link
 * properties in a fixed order.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.issue.link.RemoteIssueLinkManager;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetWebLinkRoutine extends AbstractRoutine<KeyableArraySILObject<MutableString>> {
    private static final Log LOG = LogFactory.getLog(GetWebLinkRoutine.class);
    private static final SILType[] types = { TypeInst.NUMBER /* linkId */ };

    public GetWebLinkRoutine(String name) {
        super(name, types);
    }

    @Override
    protected SILValue<KeyableArraySILObject<MutableString>> executeRoutine(SILContext ctx, List<SILValue> params) {
        // The SIL number is truncated to a long; for example 10042.7 becomes 10042.
        final long linkId = (long) params.get(0).toDoubleValue();

        Class targetClass = RemoteIssueLinkManager.class;
        RemoteIssueLinkManager mgr = (RemoteIssueLinkManager) ComponentAccessor.getComponentOfType(targetClass);
        if (mgr == null) {
            String msg = "Cannot get RemoteIssueLinkManager";
            LOG.error(msg);
            throw new SILException(msg);
        }
        final RemoteIssueLink link = mgr.getRemoteIssueLink(linkId);
        if (link == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("No web link with id %s", linkId));
            }
            // A missing link is not an error; scripts get an empty-form array and can test for
            // that.
            return SILValueFactory.stringArray();
        }
        // Positions are what scripts index by: 0 title, 1 url, 2 summary, 3 relationship, 4 icon
        // url, 5 icon title, 6 status icon title, 7 status icon link, 8 status icon url.
        // Reordering or inserting an entry shifts every index after it.
        final List<String> props = new ArrayList<String>();
        props.add(link.getTitle());
        props.add(link.getUrl());
        props.add(link.getSummary());
        props.add(link.getRelationship());
        props.add(link.getIconUrl());
        props.add(link.getIconTitle());
        props.add(link.getStatusIconTitle());
        props.add(link.getStatusIconLink());
        props.add(link.getStatusIconUrl());
        return SILValueFactory.stringArray(props);
    }

    @Override
    public String getParams() {
        return "(linkId)";
    }

    @Override
    public SILType<KeyableArraySILObject<MutableString>> getReturnType() {
        return TypeInst.STRING_ARR;
    }
}
