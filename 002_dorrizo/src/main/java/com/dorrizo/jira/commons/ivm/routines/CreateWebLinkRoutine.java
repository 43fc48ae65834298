/*
 * Provides a script routine that adds a web link, with a URL and title, to an existing issue and
 * returns the URL. The issue is looked up by key through JiraManagers. The link is built with
 * RemoteIssueLinkBuilder and saved through the RemoteIssueLinkManager from ComponentAccessor,
 * acting as the logged-in user. A missing issue, a missing manager or a CreateException each stops
 * the script with a SILException after logging.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.issue.link.RemoteIssueLinkBuilder;
import com.atlassian.jira.issue.link.RemoteIssueLinkManager;
import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.jira.commons.jira.JiraManagers;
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

public class CreateWebLinkRoutine extends AbstractRoutine<MutableString> {

    /**
     * logger
     */
    private static final Log LOG = LogFactory.getLog(CreateWebLinkRoutine.class);

    /**
     * Three string parameters: issue key, URL and title, in that order.
     */
    private static final SILType[] types = {TypeInst.STRING, TypeInst.STRING, TypeInst.STRING};

    /**
     * Constructor.
     *
     * @param name the routine name
     */
    public CreateWebLinkRoutine(String name) {
        super(name, types);
    }

    @Override
    protected SILValue<MutableString> executeRoutine(SILContext ctx, List<SILValue> params) {
        // Parameters are used as given, without the trimming that CreateIssueRoutine applies.
        String issueKey = params.get(0).toStringValue();
        String url = params.get(1).toStringValue();
        String title = params.get(2).toStringValue();

        // Retrieve the issue, if possible
        Issue issue = JiraManagers.getIssueManager().getIssueObject(issueKey);
        // A missing issue raises a SILException rather than returning an empty value.
        if (issue == null) {
            String msg = String.format("Issue >>%s<< does not exist", issueKey);
            LOG.error(msg);
            throw new SILException(msg);
        }

        // The manager is looked up from the component registry on every call, and a null result is
        // treated as an error below.
        RemoteIssueLinkManager mgr = ComponentAccessor.getComponentOfType(RemoteIssueLinkManager.class);
        if (mgr != null) {
            // Build web link information
            RemoteIssueLink link = new RemoteIssueLinkBuilder().issueId(issue.getId()).url(url).title(title).build();
            try {
                ApplicationUser user = CurrentUserHelper.getLoggedInUser();
                // The link is created as the logged-in directory user, or with a null user when
                // nobody is logged in.
                mgr.createRemoteIssueLink(link, (user != null ? user.getDirectoryUser() : null));
            } catch (CreateException e) {
                String msg = "Cannot create web link";
                LOG.error(msg, e);
                // The CreateException is kept as the cause of the SILException.
                throw new SILException(msg, e);
            }
        } else {
            String msg = "Cannot get RemoteIssueLinkManager";
            LOG.error(msg);
            throw new SILException(msg);
        }

        // return the url
        return SILValueFactory.string(url);
    }

    @Override
    public String getParams() {
        return "(issueKey, url, title)";
    }

    @Override
    public SILType<MutableString> getReturnType() {
        return TypeInst.STRING;
    }
}
