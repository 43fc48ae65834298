/*
 * Holds the hooks for one page, together with the project key and, when built from an issue, the
 * issue key. Hooks passed to a constructor or to addHook are grouped by their field into lists
 * kept in the order added, while instant hooks go into a separate list that exists only once the
 * first one is added. Field lookups, optionally filtered by event, read from the grouped map.
 * getProject and getIssue resolve the stored keys through the Jira managers on every call instead
 * of keeping the objects.
 */
package com.dorrizo.jira.plugins.jjupin.ui.livevalidator;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.plugins.jjupin.livevalidator.Hook;
import com.dorrizo.jira.plugins.jjupin.livevalidator.LiveFieldsException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manages hook internally for the specified page.
 *
 */
public class PageHookStore {

    private static final Log LOG = LogFactory.getLog(PageHookStore.class);

    /**
     * Only keys are kept; getProject and getIssue look the objects up again each time they are
     * called.
     */
    private String projectKey;
    /**
     * Stays null when the store is built from a project.
     */
    private String issueKey;
    /**
     * Maps a hook's field to every hook added for it, in insertion order; a field gets an entry
     * only when its first hook arrives.
     */
    private Map<String, List<Hook>> keyedHooks;
    /**
     * Null until addInstantHook is first called, so getInstantHooks returns null for a store with
     * no instant hooks.
     */
    private List<Hook> instantHooks;

    /**
     * A null project is logged and rejected with LiveFieldsException; a null or empty hook list
     * leaves the keyed map empty.
     */
    public PageHookStore(Project p, List<Hook> hooks) {
        if (p == null) {
            final String msg = "Cannot create SessionHookStore with null project";
            LOG.error(msg);
            throw new LiveFieldsException(msg);
        }
        this.projectKey = p.getKey();
        this.issueKey = null;
        this.keyedHooks = new HashMap<String, List<Hook>>();
        if ((hooks != null) && (hooks.size() > 0)) {
            for (Hook h : hooks) {
                this.addHook(h, null);
            }
        }
    }

    /**
     * Same rules as the project constructor, but the project key is taken from the issue's project
     * and the issue key is kept too.
     */
    public PageHookStore(Issue issue, List<Hook> hooks) {
        if (issue == null) {
            final String msg = "Cannot create SessionHookStore with null issue";
            LOG.error(msg);
            throw new LiveFieldsException(msg);
        }
        this.issueKey = issue.getKey();
        this.projectKey = issue.getProjectObject().getKey();
        this.keyedHooks = new HashMap<String, List<Hook>>();
        if ((hooks != null) && (hooks.size() > 0)) {
            for (Hook h : hooks) {
                this.addHook(h, null);
            }
        }
    }

    public PageHookStore(Project p) {
        this(p, null);
    }

    public PageHookStore(Issue iss) {
        this(iss, null);
    }

    /**
     * Null hooks are ignored; the same hook added twice appears twice in its field's list.
     */
    public void addHook(Hook h, HttpSession session) {
        if (h == null) {
            return;
        }
        List<Hook> installedHooks = this.keyedHooks.get(h.getField());
        // First hook for this field: create its list and register it before appending.
        if (installedHooks == null) {
            installedHooks = new ArrayList<Hook>();
            this.keyedHooks.put(h.getField(), installedHooks);
        }
        installedHooks.add(h);
    }

    public void addInstantHook(Hook h, HttpSession session) {
        if (h == null) {
            return;
        }
        if (this.instantHooks == null) {
            this.instantHooks = new ArrayList<Hook>();
        }
        this.instantHooks.add(h);
    }

    public String getProjectKey() {
        return projectKey;
    }

    public com.atlassian.jira.project.Project getProject() {
        if (StringUtils.trim(this.projectKey) == null) {
            return null;
        }
        return JiraManagers.getProjectManager().getProjectObjByKey(this.projectKey);
    }

    public String getIssueKey() {
        return issueKey;
    }

    public MutableIssue getIssue() {
        if (StringUtils.trim(this.issueKey) == null) {
            return null;
        }
        return JiraManagers.getIssueManager().getIssueObject(this.issueKey);
    }

    /**
     * Returns null, not an empty list, both when StringUtils.trim gives null for the field and
     * when no hook was added for it.
     */
    public List<Hook> getHooksForField(String field) {
        if (StringUtils.trim(field) == null) {
            return null;
        }
        return this.keyedHooks.get(field);
    }

    /**
     * Null means no hooks for the field at all, while an empty list means hooks exist but none
     * listen to the event; e.g. two hooks on a field with events {change} and {blur}, asked for
     * focus, give an empty list.
     */
    public List<Hook> getHooksForFieldAndEvent(String field, String event) {
        List<Hook> hooksForField = this.getHooksForField(field);
        if ((hooksForField == null) || (hooksForField.size() == 0)) {
            return null;
        }
        List<Hook> ret = new ArrayList<Hook>();
        for (Hook h : hooksForField) {
            if (h.getEvents().contains(event)) {
                ret.add(h);
            }
        }
        return ret;
    }

    public List<Hook> getInstantHooks() {
        return instantHooks;
    }

}
