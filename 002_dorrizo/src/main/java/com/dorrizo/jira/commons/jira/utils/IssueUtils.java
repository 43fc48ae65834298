/*
 * Static helpers over the Jira issue API for creating issues (optionally as sub-tasks), deleting,
 * updating, reindexing, cloning, linking and copying field values between issue objects. Every
 * create overload funnels into the full variant, which resolves the project, type, priority,
 * security level, components and assignee, inherits missing values from a parent, applies extra
 * field values and only then persists. Create, delete and clone force the ImportUtils indexing
 * flag on and restore the caller's previous value in a finally block. Most failures are logged and
 * rethrown as JiraOperationException, but the id/key lookups and the creation step of clone return
 * a sentinel instead. Managers come from JiraManagers, and the current user comes from the
 * authentication context; when nobody is logged in, null is passed as the acting user.
 */
package com.dorrizo.jira.commons.jira.utils;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.IssueNotFoundException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.TimeTrackingSystemField;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.index.DefaultIndexManager;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.util.IssueUpdateBean;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ImportUtils;
import com.atlassian.jira.util.JiraKeyUtils;
import com.google.common.collect.Lists;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.ivm.IssueFieldGS;
import com.dorrizo.jira.commons.ivm.IssueFields;
import com.dorrizo.jira.commons.ivm.IssueSILInterpreter;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.user.CurrentUserHelper;
import com.dorrizo.jira.commons.jira.user.UserHelper;
import com.dorrizo.sil.lang.Routine;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ofbiz.core.entity.GenericValue;

/**
 * Holder of static functions only; the private constructor keeps it from being instantiated.
 */
public final class IssueUtils {

    /**
     * One logger shared by every method; most error paths log here before throwing, so failures
     * appear in the log even when callers catch the exception.
     */
    private final static Log LOG = LogFactory.getLog(IssueUtils.class);

    private IssueUtils() {
    }

    /**
     * Short form taking the parent as a key: priority, description, components, due date, security
     * level and custom values are all left unset and the estimate is 0, so only inheritance from
     * the parent and project defaults fill them.
     */
    public static MutableIssue create(String project, String issueType, String summary, String parentIssue) {
        return create(project, issueType, summary, parentIssue, null, null, null, null, 0, null, null);
    }

    /**
     * The parent key is resolved here; a key that matches no issue gives a null parent, so the new
     * issue is created as a top-level issue instead of failing.
     */
    public static MutableIssue create(String project, String issueType, String summary, String parentIssue, String priority,
            String description, String[] components, Calendar dueDate, long estimate, String securityLevel,
            Map<String, String> customFieldsValues) {
        MutableIssue pIssue = null;
        if (parentIssue != null) {
            pIssue = JiraManagers.getIssueManager().getIssueObject(parentIssue);
        }
        return create(project, issueType, summary, pIssue, priority, description, components, dueDate, estimate, securityLevel,
                customFieldsValues);
    }

    /**
     * Same short form as the key-based one, for a parent that is already loaded (or null for a
     * top-level issue).
     */
    public static MutableIssue create(String project, String issueType, String summary, MutableIssue parentIssue) {
        return create(project, issueType, summary, parentIssue, null, null, null, null, 0, null, null);
    }

    /**
     * Passes null assignee and reporter, so the reporter falls back to the logged-in user and the
     * assignee to the project's default for the chosen components.
     */
    public static MutableIssue create(String project, String issueType, String summary, MutableIssue parentIssue, String priority,
            String description, String[] components, Calendar dueDate, long estimate, String securityLevel,
            Map<String, String> customFieldsValues) {
        return create(project, issueType, summary, parentIssue, priority, description, components, dueDate, estimate, securityLevel, null,
                null, customFieldsValues);
    }

    /**
     * The one variant that actually builds and stores the issue. Optional arguments are skipped
     * when null (or when the estimate is not positive), and a non-null parent fills in missing
     * priority, due date, components and security level, and gets a sub-task link to the new issue
     * after it is stored. Any failure, including the method's own validation errors, ends in a
     * JiraOperationException.
     */
    public static MutableIssue create(String project, String issueType, String summary, MutableIssue parentIssue, String priority,
            String description, String[] components, Calendar dueDate, long estimate, String securityLevel, String assignee,
            String reporter, Map<String, String> fieldValues) {
        // Indexing is forced on while the issue is stored so it becomes searchable at once; the
        // caller's previous setting is put back in the finally block even when creation fails.
        boolean wasIndexing = ImportUtils.isIndexIssues();
        ImportUtils.setIndexIssues(true);
        final Issue iss;
        try {
            IssueManager issueManager = JiraManagers.getIssueManager();
            JiraAuthenticationContext authenticationContext = JiraManagers.getJiraAuthenticationContext();
            // A blank issue from the factory; nothing is persisted until createIssueObject near
            // the end, so every setter below only changes this in-memory object.
            MutableIssue issue = JiraManagers.getIssueFactory().getIssue();

            // get project
            Project proj = project != null ? JiraManagers.getProjectManager().getProjectObjByKey(project)
                    : parentIssue != null ? parentIssue.getProjectObject() : null;
            // An explicit project key takes precedence over the parent's project, and an unknown
            // key is not backed up by the parent: with project "XYZ" missing and a parent present,
            // proj is null and creation fails.
            if (proj != null) {
                // summary
                issue.setSummary(summary);
                // reporter
                if (reporter != null && UserHelper.userExists(reporter)) {
                    // An explicit reporter is used only if that user exists; otherwise the
                    // logged-in user is used, and if there is none the reporter stays unset.
                    issue.setReporter(UserHelper.toUserObject(reporter).getDirectoryUser());
                } else {
                    if (authenticationContext.getUser() != null) {
                        issue.setReporter(authenticationContext.getUser().getDirectoryUser());
                    }
                }

                issue.setProjectId(proj.getId());
                // The type name is resolved against the project and also gets the parent; an
                // unknown type aborts creation before anything is stored.
                String issueTypeId = IssueFragmentUtils.getIssueTypeIdFromKey(proj, parentIssue, issueType);
                if (issueTypeId != null) {
                    issue.setIssueTypeId(issueTypeId);
                } else {
                    // This exception is caught by the method's own catch-all below and wrapped
                    // again, so callers see it nested inside a "Cannot save new issue" message.
                    String msg = parentIssue == null ? String.format("No such issueType >>%s<< for project >>%s<<", issueType, project)
                            : String.format("No such issueType >>%s<< for project >>%s<< and parent issue %s", issueType, project,
                            parentIssue.getKey());
                    LOG.error(msg);
                    throw new JiraOperationException(msg);
                }
                // priority
                if (priority != null) {
                    // An unknown priority name is only logged. Because parent inheritance runs
                    // only when priority is null, a bad name with a parent present leaves the
                    // issue with no priority at all rather than the parent's.
                    String prioId = IssueFragmentUtils.getIssuePriorityId(priority);
                    if (prioId != null) {
                        issue.setPriorityId(prioId);
                    } else {
                        LOG.warn("Cannot set null priority id to issue");
                    }
                }
                // description
                if (description != null) {
                    issue.setDescription(description);
                }
                // due date
                if (dueDate != null) {
                    issue.setDueDate(new Timestamp(dueDate.getTimeInMillis()));
                }
                // estimate
                if (estimate > 0) {
                    issue.setOriginalEstimate(estimate);
                    issue.setEstimate(estimate);
                }

                // security level
                if (securityLevel != null) {
                    // As with priority, an unresolvable level is only logged, and the parent's
                    // level is not used as a fallback in that case.
                    Long secLevelId = IssueFragmentUtils.getIssueSecurityLevelId(securityLevel, proj);
                    if (secLevelId != null) {
                        issue.setSecurityLevelId(secLevelId);
                    } else {
                        LOG.warn("Cannot set null security level id to issue");
                    }
                } else {
                    // With no level requested, a sub-task takes its parent's level so it is not
                    // visible more widely than the parent.
                    if (parentIssue != null && parentIssue.getSecurityLevelId() != null) {
                        issue.setSecurityLevelId(parentIssue.getSecurityLevelId());
                    }
                }
                // components
                List<ProjectComponent> selectedComps = new ArrayList<ProjectComponent>();
                // Names are matched exactly against the project's components; names the project
                // lacks are dropped silently. An empty array skips this block, so no components
                // are set.
                if (components != null && components.length > 0) {
                    for (ProjectComponent pc : proj.getProjectComponents()) {
                        if (componentSelected(pc, components)) {
                            selectedComps.add(pc);
                        }
                    }
                    issue.setComponentObjects(selectedComps);
                }
                // assignee : given assignee overrides default
                if (assignee != null && UserHelper.userExists(assignee)) {
                    issue.setAssignee(UserHelper.toUserObject(assignee).getDirectoryUser());
                } else {
                    // The default assignee is computed from the requested components only, before
                    // parent components are inherited, so inherited components never influence who
                    // is assigned.
                    issue.setAssignee(JiraManagers.getProjectManager().getDefaultAssignee(proj, selectedComps));
                }

                if (parentIssue != null) {
                    // inherit components and priority from parent
                    if (components == null) {
                        issue.setComponentObjects(parentIssue.getComponentObjects());
                    }
                    // inherit priority
                    if (priority == null && parentIssue.getPriorityObject() != null) {
                        issue.setPriorityId(parentIssue.getPriorityObject().getId());
                    }
                    // inherit due date
                    if (dueDate == null && parentIssue.getDueDate() != null) {
                        issue.setDueDate(parentIssue.getDueDate());
                    }

                    issue.setParentObject(parentIssue);
                }

                // Applied after all defaults and inheritance, so an entry naming a field that is
                // already set replaces that value; unknown field names are skipped by
                // setFieldValue.
                if (fieldValues != null && fieldValues.size() > 0) {
                    for (Map.Entry<String, String> me : fieldValues.entrySet()) {
                        setFieldValue(issue, me.getKey(), me.getValue());
                    }
                }

                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Creating issue : %s", issue));
                    LOG.debug(String.format("Issue type is : %s", issue.getIssueTypeObject()));
                }

                ApplicationUser user = authenticationContext.getUser();
                // The issue is persisted here with the logged-in directory user, or null when
                // there is none.
                iss = issueManager.createIssueObject(user != null ? user.getDirectoryUser() : null, issue);

                // The sub-task link needs the stored issue, so it can only be created after
                // createIssueObject returns.
                if (parentIssue != null) {
                    SubTaskManager subTaskManager = JiraManagers.getSubTaskManager();
                    subTaskManager.createSubTaskIssueLink(parentIssue, iss, user != null ? user.getDirectoryUser() : null);
                }
            } else {
                String msg = String.format("Cannot save new issue; no such project %s", project);
                LOG.error(msg);
                throw new JiraOperationException(msg);
            }
        } catch (Exception ex) {
            // Catch-all for every failure above, including this method's own
            // JiraOperationExceptions, which therefore arrive double-wrapped; the stack trace is
            // logged too.
            String msg = String.format("Cannot save new issue; error was %s", ex);
            LOG.error(msg, ex);
            throw new JiraOperationException(msg, ex);
        } finally {
            // restore previous state
            ImportUtils.setIndexIssues(wasIndexing);
        }
        // Reached only on success, when iss holds the stored issue.
        return (MutableIssue) iss;
    }

    /**
     * Resolves a field first as a standard field by its normalized name, then as a custom field by
     * the raw name. An unknown name is logged and skipped, but a value that cannot be converted to
     * the field's type throws, which aborts the enclosing create.
     */
    private static void setFieldValue(MutableIssue issue, String fieldName, String value) {
        IssueFieldGS fieldGS = null;
        try {
            String normalizedName = IssueFields.normalizeName(fieldName);
            fieldGS = IssueFields.getStandardFieldGetterSetter(normalizedName);
            if (fieldGS == null) {
                // lookup custom field
                fieldGS = IssueFields.getCustomFieldGetterSetter(fieldName, issue);
            }
        } catch (SILException ex) {
            // intercept unknown field exception
            String msg = String.format("Unknown issue field %s. Skipping set field at creation.", fieldName);
            LOG.warn(msg);
            LOG.debug(msg, ex);
            return;
        }
        if (fieldGS == null) {
            LOG.warn(String.format("Unknown issue field %s. Skipping set field at creation.", fieldName));
            return;
        }
        // The raw string is converted to the SIL type the field descriptor reports before it is
        // written through the field's setter.
        SILType targetType = fieldGS.getDescriptor(issue).getType();
        fieldGS.setSILValue(issue, SILValueFactory.string(value).to(targetType, false));
    }

    /**
     * Linear, case-sensitive match of the component's name against the requested names; null
     * entries in the array are ignored.
     */
    private static boolean componentSelected(ProjectComponent pc, String[] components) {
        String name = pc.getName();
        for (String s : components) {
            if (s != null && s.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null issue is a no-op. The issue is deleted without dispatching an event and then removed
     * from the index explicitly, with indexing forced on during the call and restored afterwards.
     */
    public static void delete(MutableIssue issue) {
        if (issue == null) {
            return;
        }

        boolean wasIndexing = ImportUtils.isIndexIssues();
        ImportUtils.setIndexIssues(true);
        JiraAuthenticationContext authenticationContext = JiraManagers.getJiraAuthenticationContext();
        ApplicationUser user = authenticationContext.getUser();
        try {
            IssueManager issueManager = JiraManagers.getIssueManager();
            issueManager.deleteIssue(user != null ? user.getDirectoryUser() : null, issue, EventDispatchOption.DO_NOT_DISPATCH, false);
            deindexIssue(issue);
        } catch (Exception ex) {
            String msg = String.format("Cannot delete issue; error was %s", ex);
            // Unlike create, this logs only the message, not the stack trace, before wrapping.
            LOG.error(msg);
            throw new JiraOperationException(msg, ex);
        } finally {
            // restore previous state
            ImportUtils.setIndexIssues(wasIndexing);
        }
    }

    /**
     * Only a lookup failure throws; a key that matches no issue is merely logged, so deleting a
     * missing issue is not an error to callers.
     */
    public static void delete(String issueKey) {
        MutableIssue issue;
        try {
            IssueManager issueManager = JiraManagers.getIssueManager();
            issue = issueManager.getIssueObject(issueKey);
        } catch (Exception ex) {
            String msg = String.format("Cannot delete issue; error was %s", ex);
            LOG.error(msg);
            throw new JiraOperationException(msg, ex);
        }
        if (issue != null) {
            delete(issue);
        } else {
            LOG.error(String.format("Issue >>%s<< does not exist, nothing to delete", issueKey));
        }
    }

    /**
     * The update runs first so the stored state includes the change before the index entry is
     * rebuilt.
     */
    public static void updateAndReindex(MutableIssue issue) {
        updateIssue(issue);
        reindexIssue(issue);
    }

    /**
     * Records a changed time-spent value in the issue history first, then stores the issue without
     * dispatching an event. Any failure is logged with its stack trace and wrapped.
     */
    public static void updateIssue(MutableIssue issue) {
        JiraAuthenticationContext authenticationContext = JiraManagers.getJiraAuthenticationContext();
        final ApplicationUser user = authenticationContext.getUser();
        try {
            updateForTimeSpentIfNecessary(issue);
            IssueManager issueManager = JiraManagers.getIssueManager();
            issueManager.updateIssue(user != null ? user.getDirectoryUser() : null, issue, EventDispatchOption.DO_NOT_DISPATCH, false);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Updated issue >>%s<<", issue.getKey()));
            }
        } catch (Exception ex) {
            String msg = String.format("Update failed for issue >>%s<<, error was %s", issue.getKey(), ex);
            LOG.error(msg, ex);
            throw new JiraOperationException(msg, ex);
        }
    }

    /**
     * Rebuilds the index entry for one issue, releasing the index manager's resources before and
     * after. It does nothing while JiraReindexingListener reports that a reindex is running.
     */
    public static void reindexIssue(Issue issue) {
        // do not reindex while reindexing
        if (JiraReindexingListener.isReindexing()) {
            return;
        }
        try {
            IssueIndexManager iim = JiraManagers.getIssueIndexManager();
            iim.release();
            iim.reIndex(issue);
            iim.release();
        } catch (Exception ex) {
            String msg = String.format("Reindex failed for issue >>%s<<, error was %s", issue.getKey(), ex);
            LOG.error(msg);
            throw new JiraOperationException(msg, ex);
        }
    }

    /**
     * Same release/deIndex/release sequence as reindexIssue, but without the running-reindex
     * check, so it runs even during a reindex.
     */
    public static void deindexIssue(MutableIssue issue) {
        try {
            IssueIndexManager iim = JiraManagers.getIssueIndexManager();
            iim.release();
            iim.deIndex(issue);
            iim.release();
        } catch (Exception ex) {
            String msg = String.format("Deindex failed for issue >>%s<<, error was %s", issue.getKey(), ex);
            LOG.error(msg);
            throw new JiraOperationException(msg, ex);
        }
    }

    /**
     * Returns the numeric id for either an id or a key, or -1. A numeric string is returned as is
     * without checking that the issue exists: " 10023 " gives 10023, while "ABC-12" is looked up
     * and gives its id, or -1 if unknown. Any exception also gives -1.
     */
    public static long getIssueId(String key_or_id) {
        try {
            String k = StringUtils.trim(key_or_id);
            if (k == null) {
                return -1;
            }
            // is id ? return it ...
            long id = StringUtils.longValue(k, -1);
            if (id == -1) {
                IssueManager issueManager = JiraManagers.getIssueManager();
                MutableIssue iss = issueManager.getIssueObject(k);
                id = iss != null ? iss.getId().longValue() : -1;
            }
            return id;
        } catch (Exception ex) {
            LOG.warn(String.format("Cannot get issue from key or id >>%s<<", key_or_id));
            return -1;
        }
    }

    /**
     * Null, negative or unknown ids, and any lookup failure, all give null rather than an
     * exception.
     */
    public static String getIssueKey(Long id) {
        try {
            if (id == null || id < 0) {
                return null;
            }
            IssueManager issueManager = JiraManagers.getIssueManager();
            MutableIssue iss = issueManager.getIssueObject(id);
            return iss != null ? iss.getKey() : null;
        } catch (Exception ex) {
            LOG.warn(String.format("Cannot get issue from id >>%d<<", id));
            return null;
        }
    }

    /**
     * Clone without an explicit parent; a sub-task clone then stays under the original's parent.
     */
    public static MutableIssue clone(String issueKey, String issueLinkTypeName) {
        return clone(issueKey, issueLinkTypeName, null);
    }

    /**
     * Copies an existing issue into a new stored issue and links the clone to the original by link
     * type name. A missing original throws IssueNotFoundException, but failures while storing or
     * linking the clone only log and return null.
     */
    public static MutableIssue clone(String issueKey, String issueLinkTypeName, String parentIssueId) {
        final IssueManager issueManager = JiraManagers.getIssueManager();
        Issue issue = issueManager.getIssueObject(issueKey);
        if (issue == null) {
            String msg = String.format("No such issue >>%s<<", issueKey);
            LOG.error(msg);
            throw new IssueNotFoundException(msg);
        }
        IssueFactory issueFactory = JiraManagers.getIssueFactory();
        MutableIssue issueObject = issueFactory.cloneIssue(issue);

        IssueLinkManager issueLinkManager = JiraManagers.getIssueLinkManager();
        JiraAuthenticationContext authenticationContext = JiraManagers.getJiraAuthenticationContext();
        ApplicationUser user = authenticationContext.getUser();
        IssueLinkTypeManager issueLinkTypeManager = JiraManagers.getIssueLinkTypeManager();
        Collection<IssueLinkType> issueLinkTypes = null;
        // A null or blank link type name skips the lookup, so the clone is made without a link and
        // a warning is logged later.
        if (StringUtils.trim(issueLinkTypeName) != null) {
            issueLinkTypes = issueLinkTypeManager.getIssueLinkTypesByName(issueLinkTypeName);
        }
        Issue parent = null;
        // A parent id that matches no issue is ignored, and the cloned parent from the factory
        // copy is kept.
        if (parentIssueId != null) {
            parent = issueManager.getIssueObject(parentIssueId);
            if (parent != null) {
                issueObject.setParentObject(parent);
            }
        }
        IssueLinkType firstIssueLinkType = null;
        if (issueLinkTypes != null && issueLinkTypes.size() > 0) {
            if (issueLinkTypes.size() > 1) {
                LOG.warn(String.format("First issue link type with the name >>%s<< is considered!", issueLinkTypeName));
            }
            // When several link types share the name, the first one returned by the collection's
            // iterator is used.
            firstIssueLinkType = (IssueLinkType) issueLinkTypes.toArray()[0];
        }

        boolean wasIndexing = ImportUtils.isIndexIssues();
        ImportUtils.setIndexIssues(true);
        try {
            Issue issueGV = issueManager.createIssueObject(user != null ? user.getDirectoryUser() : null, issueObject);
            if (firstIssueLinkType != null) {
                // The clone is the link's source and the original its destination.
                issueLinkManager.createIssueLink(issueGV.getId(), issue.getId(), firstIssueLinkType.getId(), null,
                        user != null ? user.getDirectoryUser() : null);
            } else {
                LOG.warn(String.format("No issue link type with the name >>%s<<. Please create one!", issueLinkTypeName));
            }

            // A sub-task link is created only when the original is a sub-task, using the given
            // parent or otherwise the original's parent. A non-sub-task cloned with a parent id
            // gets the parent object set but no sub-task link.
            if (issue.isSubTask()) {
                if (parent == null) {
                    parent = issue.getParentObject();
                }
                JiraManagers.getSubTaskManager().createSubTaskIssueLink(parent, issueGV, user != null ? user.getDirectoryUser() : null);
            }
            return (MutableIssue) issueGV;
        } catch (Exception ex) {
            // Only a warning without the cause is logged, and null is returned; the clone may
            // already have been stored if linking failed.
            LOG.warn(String.format("Cannot clone issue with key or id >>%s<<", issueKey));
            return null;
        } finally {
            // restore previous state
            ImportUtils.setIndexIssues(wasIndexing);
        }
    }

    /**
     * Links issue1 (source) to issue2 (destination) using the first link type with the given name.
     * A missing issue or link type throws JiraOperationException; only CreateException from link
     * creation is wrapped, and other exceptions pass through unchanged.
     */
    public static void link(final String issueKey1, final String issueKey2, final String issueLinkTypeName) {
        IssueManager issueManager = JiraManagers.getIssueManager();
        MutableIssue issue1 = issueManager.getIssueObject(issueKey1);
        if (issue1 == null) {
            String msg = String.format("No such issue >>%s<<", issueKey1);
            LOG.error(msg);
            throw new JiraOperationException(msg);
        }

        MutableIssue issue2 = issueManager.getIssueObject(issueKey2);
        if (issue2 == null) {
            String msg = String.format("No such issue >>%s<<", issueKey2);
            LOG.error(msg);
            throw new JiraOperationException(msg);
        }

        IssueLinkTypeManager ltm = JiraManagers.getIssueLinkTypeManager();
        Collection<IssueLinkType> linkTypes = ltm.getIssueLinkTypesByName(issueLinkTypeName);
        if (linkTypes != null && linkTypes.size() > 0) {
            Iterator<IssueLinkType> linksIterator = linkTypes.iterator();
            IssueLinkType linkType = linksIterator.next(); // first link type is OK
            ApplicationUser user = JiraManagers.getJiraAuthenticationContext().getUser();
            try {
                JiraManagers.getIssueLinkManager().createIssueLink(issue1.getId(), issue2.getId(), linkType.getId(), null,
                        user != null ? user.getDirectoryUser() : null);
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Issue >>%s<< was successfully linked to issue >>%s<< !", issueKey1, issueKey2));
                }
            } catch (CreateException ex) {
                String msg = String.format("Exception in linking issues: >>%s<<!", ex.getMessage());
                LOG.error(msg);
                throw new JiraOperationException(msg, ex);
            }
        } else {
            String msg = String.format("No issue link type with the name >>%s<< defined. Please create one!", issueLinkTypeName);
            LOG.error(msg);
            throw new JiraOperationException(msg);
        }
    }

    /**
     * Overwrites dest's system fields with source's. When source has a stored entity row, values
     * are read by column name from that row; otherwise they are read through the object getters
     * and a timetracking change is recorded. In both cases a time-spent change is recorded, and
     * then collections, parent and custom fields are copied.
     */
    public static void copyIssue(final MutableIssue source, final MutableIssue dest) {
        final GenericValue genericValue = source.getGenericValue();
        // Read before any setter runs, so it reflects dest's value prior to the copy.
        Long oldTimeSpent = dest.getTimeSpent();
        Long newTimeSpent;
        if (genericValue != null) {
            dest.setAssigneeId(genericValue.getString("assignee"));
            dest.setCreated(genericValue.getTimestamp("created"));
            dest.setDescription(genericValue.getString("description"));
            dest.setDueDate(genericValue.getTimestamp("duedate"));
            dest.setEnvironment(genericValue.getString("environment"));
            dest.setEstimate(genericValue.getLong("timeestimate"));
            dest.setIssueTypeId(genericValue.getString("type"));
            dest.setKey(genericValue.getString("key"));
            dest.setOriginalEstimate(genericValue.getLong("timeoriginalestimate"));
            dest.setPriorityId(genericValue.getString("priority"));
            dest.setProjectId(genericValue.getLong("project"));
            dest.setReporterId(genericValue.getString("reporter"));
            dest.setResolutionId(genericValue.getString("resolution"));
            dest.setResolutionDate(genericValue.getTimestamp("resolutiondate"));
            dest.setSecurityLevelId(genericValue.getLong("security"));
            dest.setSummary(genericValue.getString("summary"));
            dest.setStatusId(genericValue.getString("status"));
            dest.setTimeSpent((newTimeSpent = genericValue.getLong("timespent")));
            dest.setUpdated(genericValue.getTimestamp("updated"));
            dest.setVotes(genericValue.getLong("votes"));
            dest.setWatches(genericValue.getLong("watches"));
            dest.setWorkflowId(genericValue.getLong("workflowId"));
        } else {
            // Old estimates are captured before they are overwritten, so the timetracking change
            // can record both the before and after values.
            Long oldOriginalEstimate = dest.getOriginalEstimate();
            Long oldEstimate = dest.getEstimate();
            Long newOriginalEstimate = source.getOriginalEstimate();
            Long newEstimate = source.getEstimate();
            newTimeSpent = source.getTimeSpent();
            dest.setAssignee(source.getAssigneeUser());
            dest.setCreated(source.getCreated());
            dest.setDescription(source.getDescription());
            dest.setDueDate(source.getDueDate());
            dest.setEnvironment(source.getEnvironment());
            dest.setEstimate(source.getEstimate());
            dest.setIssueTypeId(source.getIssueTypeObject() != null ? source.getIssueTypeObject().getId() : null);
            dest.setKey(source.getKey());
            dest.setOriginalEstimate(source.getOriginalEstimate());
            dest.setPriorityId(source.getPriorityObject() != null ? source.getPriorityObject().getId() : null);
            dest.setProjectId(source.getProjectObject() != null ? source.getProjectObject().getId() : null);
            dest.setReporter(source.getReporterUser());
            dest.setResolutionId(source.getResolutionObject() != null ? source.getResolutionObject().getId() : null);
            dest.setResolutionDate(source.getResolutionDate());
            dest.setSecurityLevelId(source.getSecurityLevelId());
            dest.setSummary(source.getSummary());
            dest.setStatusId(source.getStatusObject() != null ? source.getStatusObject().getId() : null);
            dest.setTimeSpent(source.getTimeSpent());
            dest.setUpdated(source.getUpdated());
            dest.setVotes(source.getVotes());
            dest.setWatches(source.getWatches());
            dest.setWorkflowId(source.getWorkflowId());

            // The timetracking change is recorded only on this path, not when copying from the
            // stored row.
            if (dest.getModifiedFields() != null) {
                dest.getModifiedFields().put("timetracking", new ModifiedValue(createTimeTrackingValue(oldOriginalEstimate, oldEstimate),
                        createTimeTrackingValue(newOriginalEstimate, newEstimate)));
            }
        }
        // A missing old value counts as 0: with old null and new 3600 the recorded change is 0 to
        // 3600. With old null and new null, 0 differs from null, so a change is still recorded,
        // and updateForTimeSpentIfNecessary later treats it as "0" to "0" and skips it.
        if (oldTimeSpent == null) {
            oldTimeSpent = Long.valueOf(0L);
        }
        if (!oldTimeSpent.equals(newTimeSpent)) {
            dest.getModifiedFields().put("timespent", new ModifiedValue(oldTimeSpent, newTimeSpent));
        }
        // These collections, the parent id and custom fields are copied in both paths.
        dest.setAffectedVersions(source.getAffectedVersions());
        dest.setFixVersions(source.getFixVersions());
        dest.setComponentObjects(source.getComponentObjects());
        dest.setLabels(source.getLabels());
        dest.setParentId(source.getParentId());
        copyIssueCustomFields(source, dest);
    }

    /**
     * Iterates the custom fields that apply to dest and copies source's value for each one,
     * skipping calculated field types, which are never written. A null field list copies nothing.
     */
    public static void copyIssueCustomFields(final MutableIssue source, final MutableIssue dest) {
        List<CustomField> list = JiraManagers.getCustomFieldManager().getCustomFieldObjects(dest);
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("SAVING custom fields. List is %s", list));
        }
        if (list != null) {
            Iterator<CustomField> iter = list.iterator();
            while (iter.hasNext()) {
                CustomField cf = iter.next();
                // Primitive check for Calculated CFs.
                if (cf.getCustomFieldType() instanceof CalculatedCFType) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(String.format("NOT SAVING calculated custom field >>%s<<.", cf.getName()));
                    }
                } else {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(String.format("SAVING custom field %s with value %s", cf.getName(), source.getCustomFieldValue(cf)));
                    }
                    dest.setCustomFieldValue(cf, source.getCustomFieldValue(cf));
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(String.format("Custom field %s is now %s", cf.getName(), dest.getCustomFieldValue(cf)));
                    }
                }
            }
        }
    }

    /**
     * Checks only the key syntax, not whether such an issue exists.
     */
    public static boolean isIssueKeyFormat(String string) {
        return JiraKeyUtils.validIssueKey(string);
    }

    /**
     * Union of plain and aliased standard field names; the TreeSet removes duplicates and returns
     * them in sorted order.
     */
    public static Set<String> getStandardVariables() {
        Set<String> set = new TreeSet<String>();
        set.addAll(IssueFields.getStandardVariables());
        set.addAll(IssueFields.getAliasedStandardFields());
        return set;
    }

    /**
     * Only the routine declarations are kept, sorted; map keys are ignored, and identical
     * declarations collapse into one entry.
     */
    public static Set<String> getRoutinesDefinitions() {
        Map<String, Routine> map = IssueSILInterpreter.getRoutines();
        Set<String> routines = new TreeSet<String>();
        for (Map.Entry<String, Routine> me : map.entrySet()) {
            routines.add(me.getValue().getDeclaration());
        }
        return routines;
    }

    /**
     * Builds a fixed timetracking value for ModifiedValue entries: the remaining estimate and the
     * estimate are the same number, the mode is non-legacy, not creation, with work logging on,
     * and there is no target subfield or display strings.
     */
    public static TimeTrackingSystemField.TimeTrackingValue createTimeTrackingValue(final Long originalEstimate, final Long estimate) {
        return new TimeTrackingSystemField.TimeTrackingValue() {

            public boolean isInLegacyMode() {
                return false;
            }

            public boolean isCreateIssue() {
                return false;
            }

            public boolean isLogWorkActivated() {
                return true;
            }

            public String getTargetSubField() {
                return null;
            }

            @Override
            public Long getOriginalEstimate() {
                return originalEstimate;
            }

            public Long getRemainingEstimate() {
                return estimate;
            }

            @Override
            public Long getEstimate() {
                return estimate;
            }

            public String getEstimateDisplayValue() {
                return null;
            }

            public String getOriginalEstimateDisplayValue() {
                return null;
            }

            public String getRemainingEstimateDisplayValue() {
                return null;
            }
        };
    }

    /**
     * Flushes the thread-local searchers; any Throwable is logged as a warning and never reaches
     * the caller.
     */
    public static void safelyCleanSearchCaches() {
        try {
            // clean prev query stack
            DefaultIndexManager.flushThreadLocalSearchers();
        } catch (Throwable t) {
            LOG.warn("Could not clean cache before search.", t);
        }
    }

    /**
     * Turns a "timespent" entry in the modified fields into a history change item. Null sides
     * become "0", and equal sides return early: 0 to 3600 produces one item "0" to "3600", used
     * both as value and as display string, stored without an event through the IssueUpdater
     * component. If that component is unavailable, the change is only logged.
     */
    private static void updateForTimeSpentIfNecessary(MutableIssue issue) {
        ModifiedValue mv = issue.getModifiedFields().get("timespent");
        if (mv != null) {
            String fromString = mv.getOldValue() != null ? String.valueOf(mv.getOldValue()) : "0";
            String toString = mv.getNewValue() != null ? String.valueOf(mv.getNewValue()) : "0";
            if (fromString.equals(toString)) {
                return;
            }
            IssueUpdateBean iub = new IssueUpdateBean(issue, issue, null, CurrentUserHelper.getLoggedInDirectoryUser(), false, false);
            iub.setChangeItems(Lists.newArrayList(new ChangeItemBean[] { new ChangeItemBean("jira", "timespent", fromString, fromString,
                    toString, toString) }));
            iub.setDispatchEvent(false);
            IssueUpdater issueUpdater = ComponentAccessor.getComponentOfType(IssueUpdater.class);
            if (issueUpdater != null) {
                issueUpdater.doUpdate(iub, false);
            } else {
                String msg = "Cannot get issue updater. timeSpent will not be updated.";
                LOG.warn(msg);
            }
        }
    }
}
