/*
 * Lists the ids of the remote (web) links on an issue as a SIL number array; each id can be passed
 * to GetWebLinkRoutine. The issue key is resolved through JiraManagers' issue manager, and the
 * RemoteIssueLinkManager is fetched from ComponentAccessor. A missing issue or a missing manager
 * stops the script with SILException. The ids are then copied in the order the manager returns the
 * links.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.issue.link.RemoteIssueLinkManager;
import com.dorrizo.common.util.MutableDouble;
import com.dorrizo.jira.commons.jira.JiraManagers;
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

public class GetWebLinksRoutine extends AbstractRoutine<KeyableArraySILObject<MutableDouble>> {
    private static final Log LOG = LogFactory.getLog(GetWebLinksRoutine.class);
    private static final SILType[] TYPES = { TypeInst.STRING /* issueKey */ };

    public GetWebLinksRoutine(String name) {
        super(name, TYPES);
    }

    @Override
    protected SILValue<KeyableArraySILObject<MutableDouble>> executeRoutine(SILContext ctx, List<SILValue> params) {
        final String issueKey = params.get(0).toStringValue();

        final Issue issue = JiraManagers.getIssueManager().getIssueObject(issueKey);
        // Unlike the single-link routine's not-found case, a missing issue here is an error that
        // stops the script instead of an empty result.
        if (issue == null) {
            String msg = String.format("Issue >>%s<< does not exist", issueKey);
            LOG.error(msg);
            throw new SILException(msg);
        }

        Class targetClass = RemoteIssueLinkManager.class;
        RemoteIssueLinkManager mgr = (RemoteIssueLinkManager) ComponentAccessor.getComponentOfType(targetClass);
        if (mgr == null) {
            String msg = "Cannot get RemoteIssueLinkManager";
            LOG.error(msg);
            throw new SILException(msg);
        }
        final List<RemoteIssueLink> links = mgr.getRemoteIssueLinksForIssue(issue);

        // Each id is cast to double because the SIL number array takes doubles. An empty link list
        // leaves this list empty, so the result is an empty number array.
        final List<Double> linkIds = new ArrayList<Double>();
        for (RemoteIssueLink link : links) {
            linkIds.add((double) link.getId());
        }

        return SILValueFactory.numberArray(linkIds);
    }

    @Override
    public String getParams() {
        return "(issueKey)";
    }

    @Override
    public SILType<KeyableArraySILObject<MutableDouble>> getReturnType() {
        return TypeInst.NUMBER_ARR;
    }
}
