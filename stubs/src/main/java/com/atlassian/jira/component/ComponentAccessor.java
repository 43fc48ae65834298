// Stand-in for the host's com.atlassian.jira.component.ComponentAccessor (Jira and its libraries are not rebuilt).
package com.atlassian.jira.component;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.event.ListenerManager;
import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.notification.NotificationSchemeManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.service.ServiceManager;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.plugin.webresource.WebResourceManager;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Jira's ComponentAccessor reads from the host's component container through a worker that must be
 * initialised first. This stub instead looks components up in a static map that only
 * registerComponent fills. registerComponent and clearComponents have no counterpart in the real
 * class.
 */
public class ComponentAccessor {
    /**
     * The host's components by the type they are asked for; the host registers them.
     */
    private static final Map<Class<?>, Object> COMPONENTS = new ConcurrentHashMap<Class<?>, Object>();

    /**
     * The host registers its components here.
     */
    public static <T> void registerComponent(Class<T> componentClass, T component) {
        COMPONENTS.put(componentClass, component);
    }

    public static void clearComponents() {
        COMPONENTS.clear();
    }

    public static <T> T getComponent(Class<T> componentClass) {
        // Lookup is by the exact class key, so a component registered under another type, such as
        // its implementation class, gives null here. Jira's accessor throws when no worker has
        // been set up; this stub checks nothing, and a type never registered simply gives null.
        return componentClass.cast(COMPONENTS.get(componentClass));
    }

    public static <T> T getComponentOfType(Class<T> componentClass) {
        return getComponent(componentClass);
    }

    /**
     * Jira resolves this from OSGi services that plugins provide. The stub returns whatever the
     * shared map holds for the type, the same as getComponent.
     */
    public static <T> T getOSGiComponentInstanceOfType(Class<T> componentClass) {
        return getComponent(componentClass);
    }

    public static ApplicationProperties getApplicationProperties() {
        return getComponent(ApplicationProperties.class);
    }

    public static AttachmentManager getAttachmentManager() {
        return getComponent(AttachmentManager.class);
    }

    public static AttachmentPathManager getAttachmentPathManager() {
        return getComponent(AttachmentPathManager.class);
    }

    public static AvatarManager getAvatarManager() {
        return getComponent(AvatarManager.class);
    }

    public static AvatarService getAvatarService() {
        return getComponent(AvatarService.class);
    }

    public static ChangeHistoryManager getChangeHistoryManager() {
        return getComponent(ChangeHistoryManager.class);
    }

    public static CommentManager getCommentManager() {
        return getComponent(CommentManager.class);
    }

    public static ConstantsManager getConstantsManager() {
        return getComponent(ConstantsManager.class);
    }

    public static CrowdService getCrowdService() {
        return getComponent(CrowdService.class);
    }

    public static CustomFieldManager getCustomFieldManager() {
        return getComponent(CustomFieldManager.class);
    }

    public static EventTypeManager getEventTypeManager() {
        return getComponent(EventTypeManager.class);
    }

    public static FieldLayoutManager getFieldLayoutManager() {
        return getComponent(FieldLayoutManager.class);
    }

    public static FieldManager getFieldManager() {
        return getComponent(FieldManager.class);
    }

    public static FieldScreenManager getFieldScreenManager() {
        return getComponent(FieldScreenManager.class);
    }

    public static GlobalPermissionManager getGlobalPermissionManager() {
        return getComponent(GlobalPermissionManager.class);
    }

    public static GroupManager getGroupManager() {
        return getComponent(GroupManager.class);
    }

    public static IssueEventManager getIssueEventManager() {
        return getComponent(IssueEventManager.class);
    }

    public static IssueFactory getIssueFactory() {
        return getComponent(IssueFactory.class);
    }

    public static IssueIndexManager getIssueIndexManager() {
        return getComponent(IssueIndexManager.class);
    }

    public static IssueLinkManager getIssueLinkManager() {
        return getComponent(IssueLinkManager.class);
    }

    public static IssueManager getIssueManager() {
        return getComponent(IssueManager.class);
    }

    public static IssueSecurityLevelManager getIssueSecurityLevelManager() {
        return getComponent(IssueSecurityLevelManager.class);
    }

    public static IssueService getIssueService() {
        return getComponent(IssueService.class);
    }

    public static IssueTypeSchemeManager getIssueTypeSchemeManager() {
        return getComponent(IssueTypeSchemeManager.class);
    }

    public static JiraAuthenticationContext getJiraAuthenticationContext() {
        return getComponent(JiraAuthenticationContext.class);
    }

    public static ListenerManager getListenerManager() {
        return getComponent(ListenerManager.class);
    }

    public static MailQueue getMailQueue() {
        return getComponent(MailQueue.class);
    }

    public static MailServerManager getMailServerManager() {
        return getComponent(MailServerManager.class);
    }

    public static NotificationSchemeManager getNotificationSchemeManager() {
        return getComponent(NotificationSchemeManager.class);
    }

    public static OptionsManager getOptionsManager() {
        return getComponent(OptionsManager.class);
    }

    public static PermissionManager getPermissionManager() {
        return getComponent(PermissionManager.class);
    }

    public static ProjectComponentManager getProjectComponentManager() {
        return getComponent(ProjectComponentManager.class);
    }

    public static ProjectManager getProjectManager() {
        return getComponent(ProjectManager.class);
    }

    public static RendererManager getRendererManager() {
        return getComponent(RendererManager.class);
    }

    public static ServiceManager getServiceManager() {
        return getComponent(ServiceManager.class);
    }

    public static SubTaskManager getSubTaskManager() {
        return getComponent(SubTaskManager.class);
    }

    public static UserManager getUserManager() {
        return getComponent(UserManager.class);
    }

    public static UserPreferencesManager getUserPreferencesManager() {
        return getComponent(UserPreferencesManager.class);
    }

    public static UserPropertyManager getUserPropertyManager() {
        return getComponent(UserPropertyManager.class);
    }

    public static UserUtil getUserUtil() {
        return getComponent(UserUtil.class);
    }

    public static VersionManager getVersionManager() {
        return getComponent(VersionManager.class);
    }

    public static WatcherManager getWatcherManager() {
        return getComponent(WatcherManager.class);
    }

    public static WebResourceManager getWebResourceManager() {
        return getComponent(WebResourceManager.class);
    }

    public static WorkflowManager getWorkflowManager() {
        return getComponent(WorkflowManager.class);
    }

    public static WorkflowSchemeManager getWorkflowSchemeManager() {
        return getComponent(WorkflowSchemeManager.class);
    }

    public static WorklogManager getWorklogManager() {
        return getComponent(WorklogManager.class);
    }

    public static IssueTypeScreenSchemeManager getIssueTypeScreenSchemeManager() {
        return getComponent(IssueTypeScreenSchemeManager.class);
    }
}
