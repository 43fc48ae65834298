/*
 * Script routine that raises a named Jira event on an issue as a given user and returns whether it
 * did. It checks that event types exist, finds the issue first in the issue cache of the script's
 * variable resolver and then through the issue manager, resolves the user, and matches the event
 * by name. Normally the event is queued as a post-action in PostActionsHolder to run later; only
 * when the trace flag sil.raise.event.old is set is it dispatched at once.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.common.sys.TraceFlags;
import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.ivm.IssueVariableResolver;
import com.dorrizo.jira.commons.ivm.PostActionsHolder;
import com.dorrizo.jira.commons.ivm.postactions.RaiseEventPostAction;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.user.UserHelper;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.VariableResolver;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RaiseEventRoutine extends AbstractRoutine<MutableBoolean> {

    private static final Log LOG = LogFactory.getLog(RaiseEventRoutine.class);
    
    private static SILType[] types = { TypeInst.STRING, TypeInst.STRING, TypeInst.STRING }; 
    
    public RaiseEventRoutine(String name) {
        super(name, types);
    }

    @Override
    protected SILValue<MutableBoolean> executeRoutine(SILContext ctx,
            List<SILValue> params) {
        
        String eventName = StringUtils.trim(params.get(0).toStringValue());
        String issueKey = StringUtils.trim(params.get(1).toStringValue());
        String username = StringUtils.trim(params.get(2).toStringValue());       
        
        EventTypeManager etm = ComponentAccessor.getEventTypeManager();
        Map<Long, EventType> eventTypes = etm.getEventTypesMap();
        
        // Checked before the issue and user, so an empty event type map returns false without any
        // further lookup.
        if ((eventTypes == null) || (eventTypes.size() == 0)) {
            LOG.error("No event types ?!");
            return SILValueFactory.bool(false);
        } 
        
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Attempting to retrieve issue %s from VR", issueKey));
        }
        // Only an IssueVariableResolver offers getCachedIssue; with another resolver or no context
        // the lookup falls through to the issue manager, and a cached issue takes precedence when
        // present.
        IssueVariableResolver resolver = 
                ((ctx != null) ? getIssueVariableResolver(ctx.getVariableResolver()) : null);
        Issue issue = ((resolver != null) ? resolver.getCachedIssue(issueKey) : null);        
        if (issue == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Could not find issue %s in VR. " +
            		        "Getting from IssueManager.", issueKey));
            }
            issue = JiraManagers.getIssueManager().getIssueObject(issueKey);
        }
        if (issue == null) {
            LOG.error(String.format("No such issue >>%s<<", issueKey));
            return SILValueFactory.bool(false);
        }
        
        ApplicationUser user = UserHelper.toUserObject(username);
        if (user == null) {
            LOG.error(String.format("No such user >>%s<<", username));
            return SILValueFactory.bool(false);
        }      
        
        // Names compare exactly and case-sensitively; the first match in the map's iteration order
        // is used, and no match logs an error and returns false.
        for (EventType et : eventTypes.values()) {
            if (et.getName().equals(eventName)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Found event >>%s<< with id %d",
                            eventName, et.getId()));
                }
                // Deferred path: the post-action holds the issue key rather than the issue object,
                // and true here means only that the event was queued, not that it has fired.
                if (TraceFlags.isNotSet("sil.raise.event.old")) {
                    LOG.debug("Will execute raise event on post-action");
                    PostActionsHolder.addPostponedAction(
                            new RaiseEventPostAction(et, issue.getKey(), user));
                    return SILValueFactory.bool(true);
                }
                // Immediate path, taken only when the trace flag is set: dispatches straight away
                // with a null third argument and the user's directory user.
                JiraManagers.getIssueEventManager().dispatchEvent(et.getId(), 
                        issue, null, user.getDirectoryUser());
                return SILValueFactory.bool(true);
            }
        }
        
        LOG.error(String.format("Could not find event >>%s<<", eventName));
        return SILValueFactory.bool(false);
    }

    @Override
    public String getParams() {
        return "(event_name, issue, user)";
    }

    @Override
    public SILType<MutableBoolean> getReturnType() {
        return TypeInst.BOOLEAN;
    }
    
    /**
     * Narrowing helper that returns null for any resolver that is not an IssueVariableResolver,
     * including null.
     */
    private IssueVariableResolver getIssueVariableResolver(VariableResolver vr) {
        return (vr instanceof IssueVariableResolver) ? (IssueVariableResolver) vr : null;
    }
}
