/*
 * Keeps one static, lazily filled reference for each Jira manager or service the rest of the code
 * needs, so callers reach them through static calls instead of having them injected. A getter
 * takes the class-wide lock, asks ComponentAccessor (or ComponentManager, for the workflow
 * descriptor stores) for the component only while its field is still null, caches the result and
 * returns it from then on. A setter writes the field directly, so a non-null value stored before
 * the first getter call is returned as is and no lookup happens; storing null makes the next
 * getter call look the component up again. All of this state is static and shared by every caller.
 */
package com.dorrizo.jira.commons.jira;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.event.ListenerManager;
import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.customfields.converters.DatePickerConverter;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenSchemeManager;
import com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.security.IssueSecuritySchemeManager;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.service.ServiceManager;
import com.atlassian.jira.task.TaskManager;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.jira.util.mime.MimeManager;
import com.atlassian.jira.workflow.WorkflowDescriptorStore;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.plugin.webresource.WebResourceManager;

import java.util.List;

/**
 * Provides accessible references to the managers that JIRA uses.
 * Each manager is looked up lazily on first use and can be replaced through its setter.
 */
public final class JiraManagers
{
    /**
     * Private and empty so the class cannot be instantiated; every member is reached statically.
     */
    private JiraManagers()
    {
    }

    /**
     * The fields down to fieldScreenSchemeManager have package access, so code in the same package
     * can read or overwrite them directly, skipping both the lock and the lazy lookup that the
     * getters add. The explicit null initialisers on the first six have the same effect as leaving
     * them out, because static reference fields start as null.
     */
    static AvatarManager avatarManager = null;
    static UserManager userManager = null;
    static ProjectManager projectManager = null;
    static ProjectRoleManager projectRoleManager = null;
    static ProjectComponentManager projectComponentManager = null;
    static PermissionManager permissionManager = null;
    /**
     * Read and filled by getUserGroupManager and written by setGroupManager; neither method name
     * matches the field name.
     */
    static GroupManager groupManager;
    static WorkflowSchemeManager workflowSchemeManager;
    static WorkflowManager workflowManager;
    static JiraHome jiraHome;
    static ApplicationProperties applicationProperties;
    /**
     * Declared with the fully qualified type name rather than an import. Its getter is the only
     * one that tests the field before taking the lock.
     */
    static com.atlassian.jira.bc.license.JiraLicenseService jiraLicenseService;
    /**
     * Holds a whole list of components rather than a single manager, and is filled through
     * ComponentManager instead of ComponentAccessor.
     */
    static List<WorkflowDescriptorStore> workflowDescriptorStoreList;
    static IssueTypeSchemeManager issueTypeSchemeManager;
    static ConstantsManager constantsManager;
    static IssueSecurityLevelManager issueSecurityLevelManager;
    static IssueSecuritySchemeManager issueSecuritySchemeManager;
    static IssueManager issueManager;
    static JiraAuthenticationContext jiraAuthenticationContext;
    static IssueFactory issueFactory;
    static IssueIndexManager issueIndexManager;
    static SubTaskManager subTaskManager;
    static MailServerManager mailServerManager;
    static CustomFieldManager customFieldManager;
    static IssueLinkManager issueLinkManager;
    static IssueLinkTypeManager issueLinkTypeManager;
    static CommentManager commentManager;
    static ChangeHistoryManager changeHistoryManager;
    static WebResourceManager webResourceManager;
    static UserPreferencesManager userPreferencesManager;
    static ServiceManager serviceManager;
    static IssueEventManager issueEventManager;
    static VersionManager versionManager;
    static UserUtil userUtil;
    static JiraDurationUtils jiraDurationUtils;
    static SearchRequestService searchRequestService;
    static DatePickerConverter datePickerConverter;
    static WorklogManager worklogManager;
    static SearchProvider searchProvider;
    static EventTypeManager eventTypeManager;
    static ListenerManager listenerManager;
    static FieldLayoutManager fieldLayoutManager;
    static PermissionSchemeManager permissionSchemeManager;
    static IssueTypeScreenSchemeManager issueTypeScreenSchemeManager;
    static IssueTypeManager issueTypeManager;
    static FieldScreenSchemeManager fieldScreenSchemeManager;

    /**
     * These fields are private, so from outside the class they can be reached only through their
     * getters and setters.
     */
    private static UserPropertyManager userPropertyManager;
    private static FieldConfigSchemeManager fieldConfigSchemeManager;
    private static FieldManager fieldManager;
    private static FieldScreenManager fieldScreenManager;
    private static OptionsManager optionsManager;
    private static IssueService issueService;
    private static MimeManager mimeManager;
    private static SearchRequestManager searchRequestManager;
    private static AttachmentManager attachmentManager;
    private static SearchService searchService;
    private static TaskManager taskManager;
    private static IssueUpdater issueUpdater;

    /**
     * Replaces the cached avatar manager. While the stored value is non-null, getAvatarManager
     * returns it without any lookup. Passing null clears the cache, so the next getter call asks
     * ComponentAccessor again.
     */
    public static void setAvatarManager(AvatarManager avManager)
    {
        avatarManager = avManager;
    }

    /**
     * Stores the value getUserManager will hand out. While it stays non-null, ComponentAccessor is
     * not consulted for the user manager.
     */
    public static void setUserManager(UserManager userManager)
    {
        JiraManagers.userManager = userManager;
    }

    /**
     * Sets what getProjectManager returns; null re-enables the lazy lookup.
     */
    public static void setProjectManager(ProjectManager projectManager)
    {
        JiraManagers.projectManager = projectManager;
    }

    /**
     * Sets what getProjectRoleManager returns; null re-enables the lookup by class.
     */
    public static void setProjectRoleManager(ProjectRoleManager projectRoleManager)
    {
        JiraManagers.projectRoleManager = projectRoleManager;
    }

    /**
     * Sets what getProjectComponentManager returns; null re-enables the lookup by class.
     */
    public static void setProjectComponentManager(ProjectComponentManager projectComponentManager)
    {
        JiraManagers.projectComponentManager = projectComponentManager;
    }

    /**
     * Sets what getPermissionManager returns; null re-enables the lazy lookup.
     */
    public static void setPermissionManager(PermissionManager permissionManager)
    {
        JiraManagers.permissionManager = permissionManager;
    }

    /**
     * Writes groupManager, which the getter getUserGroupManager reads. When tracing callers,
     * search for both names.
     */
    public static void setGroupManager(GroupManager grpManager)
    {
        groupManager = grpManager;
    }

    /**
     * Sets what getWorkflowSchemeManager returns; null re-enables the lazy lookup.
     */
    public static void setWorkflowSchemeManager(WorkflowSchemeManager workflowSchemeManager)
    {
        JiraManagers.workflowSchemeManager = workflowSchemeManager;
    }

    /**
     * Sets what getWorkflowManager returns; null re-enables the lazy lookup.
     */
    public static void setWorkflowManager(WorkflowManager workflowManager)
    {
        JiraManagers.workflowManager = workflowManager;
    }

    /**
     * Sets what getJiraHome returns; null re-enables the lookup by class.
     */
    public static void setJiraHome(JiraHome jiraHome)
    {
        JiraManagers.jiraHome = jiraHome;
    }

    /**
     * Sets what getApplicationProperties returns; the parameter is named differently from the
     * field, which is why the class qualifier here is optional.
     */
    public static void setApplicationProperties(ApplicationProperties appProps)
    {
        JiraManagers.applicationProperties = appProps;
    }

    /**
     * Sets what getJiraLicenseService returns. A non-null value also lets that getter skip the
     * lock entirely on its first outside check.
     */
    public static void setJiraLicenseService(final com.atlassian.jira.bc.license.JiraLicenseService service)
    {
        JiraManagers.jiraLicenseService = service;
    }

    /**
     * Stores the caller's list reference itself, so getWorkflowDescriptorStoreList later hands
     * every caller that same list object. An empty list counts as set and stops the lookup; only
     * null restores it.
     */
    public static void setWorkflowDescriptorStoreList(final List<WorkflowDescriptorStore> wdsl)
    {
        JiraManagers.workflowDescriptorStoreList = wdsl;
    }

    /**
     * Sets what getIssueTypeSchemeManager returns; null re-enables the lazy lookup.
     */
    public static void setIssueTypeSchemeManager(final IssueTypeSchemeManager issueTypeSchemeManager)
    {
        JiraManagers.issueTypeSchemeManager = issueTypeSchemeManager;
    }

    /**
     * Sets what getIssueTypeManager returns; null re-enables the lookup by class.
     */
    public static void setIssueTypeManager(final IssueTypeManager issueTypeManager)
    {
        JiraManagers.issueTypeManager = issueTypeManager;
    }

    /**
     * Sets what getConstantsManager returns; null re-enables the lazy lookup.
     */
    public static void setConstantsManager(final ConstantsManager constantsManager)
    {
        JiraManagers.constantsManager = constantsManager;
    }

    /**
     * Sets what getIssueSecuritySchemeManager returns; null re-enables the lookup by class.
     */
    public static void setIssueSecuritySchemeManager(final IssueSecuritySchemeManager issueSecuritySchemeManager)
    {
        JiraManagers.issueSecuritySchemeManager = issueSecuritySchemeManager;
    }

    /**
     * Sets what getIssueSecurityLevelManager returns; null re-enables the lazy lookup.
     */
    public static void setIssueSecurityLevelManager(final IssueSecurityLevelManager issueSecurityLevelManager)
    {
        JiraManagers.issueSecurityLevelManager = issueSecurityLevelManager;
    }

    /**
     * Sets what getIssueManager returns; null re-enables the lazy lookup.
     */
    public static void setIssueManager(final IssueManager issueManager)
    {
        JiraManagers.issueManager = issueManager;
    }

    /**
     * Sets what getJiraAuthenticationContext returns; null re-enables the lazy lookup.
     */
    public static void setJiraAuthenticationContext(JiraAuthenticationContext jiraAuthenticationContext)
    {
        JiraManagers.jiraAuthenticationContext = jiraAuthenticationContext;
    }

    /**
     * Sets what getIssueFactory returns; null re-enables the lazy lookup.
     */
    public static void setIssueFactory(IssueFactory issueFactory)
    {
        JiraManagers.issueFactory = issueFactory;
    }

    /**
     * Sets what getIssueIndexManager returns; null re-enables the lazy lookup.
     */
    public static void setIssueIndexManager(IssueIndexManager issueIndexManager)
    {
        JiraManagers.issueIndexManager = issueIndexManager;
    }

    /**
     * Sets what getSubTaskManager returns; null re-enables the lazy lookup.
     */
    public static void setSubTaskManager(SubTaskManager subTaskManager)
    {
        JiraManagers.subTaskManager = subTaskManager;
    }

    /**
     * Sets what getMailServerManager returns; null re-enables the lazy lookup.
     */
    public static void setMailServerManager(MailServerManager aMailServerManager)
    {
        JiraManagers.mailServerManager = aMailServerManager;
    }

    /**
     * Sets what getCustomFieldManager returns; null re-enables the lazy lookup.
     */
    public static void setCustomFieldManager(CustomFieldManager customFieldManager)
    {
        JiraManagers.customFieldManager = customFieldManager;
    }

    /**
     * Sets what getIssueLinkManager returns; null re-enables the lazy lookup.
     */
    public static void setIssueLinkManager(IssueLinkManager issueLinkManager)
    {
        JiraManagers.issueLinkManager = issueLinkManager;
    }

    /**
     * Sets what getIssueLinkTypeManager returns; null re-enables the lookup by class.
     */
    public static void setIssueLinkTypeManager(IssueLinkTypeManager issueLinkTypeManager)
    {
        JiraManagers.issueLinkTypeManager = issueLinkTypeManager;
    }

    /**
     * Sets what getCommentManager returns; null re-enables the lazy lookup.
     */
    public static void setCommentManager(CommentManager commentManager)
    {
        JiraManagers.commentManager = commentManager;
    }

    /**
     * Sets what getChangeHistoryManager returns; null re-enables the lazy lookup.
     */
    public static void setChangeHistoryManager(ChangeHistoryManager changeHistoryManager)
    {
        JiraManagers.changeHistoryManager = changeHistoryManager;
    }

    /**
     * Sets what getWebResourceManager returns; null re-enables the lazy lookup.
     */
    public static void setWebResourceManager(WebResourceManager webResourceManager)
    {
        JiraManagers.webResourceManager = webResourceManager;
    }

    /**
     * Sets what getUserPreferencesManager returns; null re-enables the lazy lookup.
     */
    public static void setUserPreferencesManager(UserPreferencesManager userPreferencesManager)
    {
        JiraManagers.userPreferencesManager = userPreferencesManager;
    }

    /**
     * Sets what getServiceManager returns; null re-enables the lazy lookup.
     */
    public static void setServiceManager(ServiceManager serviceManager)
    {
        JiraManagers.serviceManager = serviceManager;
    }

    /**
     * Sets what getIssueEventManager returns; null re-enables the lazy lookup.
     */
    public static void setIssueEventManager(IssueEventManager issueEventManager)
    {
        JiraManagers.issueEventManager = issueEventManager;
    }

    /**
     * Sets what getVersionManager returns; null re-enables the lazy lookup.
     */
    public static void setVersionManager(VersionManager versionManager)
    {
        JiraManagers.versionManager = versionManager;
    }

    /**
     * Writes a private field, so this setter and getFieldConfigSchemeManager are the only outside
     * routes to it.
     */
    public static void setFieldConfigSchemeManager(final FieldConfigSchemeManager aFieldConfigSchemeManager)
    {
        fieldConfigSchemeManager = aFieldConfigSchemeManager;
    }

    /**
     * Sets the private field that getFieldManager returns; null re-enables the lazy lookup.
     */
    public static void setFieldManager(final FieldManager aFieldManager)
    {
        fieldManager = aFieldManager;
    }

    /**
     * Sets the private field that getFieldScreenManager returns; null re-enables the lazy lookup.
     */
    public static void setFieldScreenManager(final FieldScreenManager aFieldScreenManager)
    {
        fieldScreenManager = aFieldScreenManager;
    }

    /**
     * Sets the private field that getOptionsManager returns; null re-enables the lazy lookup.
     */
    public static void setOptionsManager(final OptionsManager aOptionsManager)
    {
        optionsManager = aOptionsManager;
    }

    /**
     * Sets what getUserUtil returns; null re-enables the lazy lookup.
     */
    public static void setUserUtil(final UserUtil userUtil)
    {
        JiraManagers.userUtil = userUtil;
    }

    /**
     * Sets what getJiraDurationUtils returns; null re-enables the lookup by class.
     */
    public static void setJiraDurationUtils(final JiraDurationUtils jiraDurationUtils)
    {
        JiraManagers.jiraDurationUtils = jiraDurationUtils;
    }


    /**
     * Sets what getSearchRequestService returns; null re-enables the lookup by class.
     */
    public static void setSearchRequestService(final SearchRequestService searchRequestService)
    {
        JiraManagers.searchRequestService = searchRequestService;
    }

    /**
     * Sets what getDatePickerConverter returns; null re-enables the lookup by class.
     */
    public static void setDatePickerConverter(final DatePickerConverter datePickerConverter)
    {
        JiraManagers.datePickerConverter = datePickerConverter;
    }

    /**
     * Sets what getWorklogManager returns; null re-enables the lazy lookup.
     */
    public static void setWorklogManager(final WorklogManager worklogManager)
    {
        JiraManagers.worklogManager = worklogManager;
    }

    /**
     * Sets what getSearchProvider returns; null re-enables the lookup by class.
     */
    public static void setSearchProvider(final SearchProvider searchProvider)
    {
        JiraManagers.searchProvider = searchProvider;
    }

    /**
     * Sets what getPermissionSchemeManager returns; null re-enables the lookup by class.
     */
    public static void setPermissionSchemeManager(final PermissionSchemeManager permissionSchemeManager)
    {
        JiraManagers.permissionSchemeManager = permissionSchemeManager;
    }

    /**
     * Sets what getIssueTypeScreenSchemeManager returns; null re-enables the lookup by class.
     */
    public static void setIssueTypeScreenSchemeManager(final IssueTypeScreenSchemeManager issueTypeScreenSchemeManager)
    {
        JiraManagers.issueTypeScreenSchemeManager = issueTypeScreenSchemeManager;
    }

    /**
     * Sets what getFieldScreenSchemeManager returns; null re-enables the lookup by class.
     */
    public static void setFieldScreenSchemeManager(final FieldScreenSchemeManager fieldScreenSchemeManager)
    {
        JiraManagers.fieldScreenSchemeManager = fieldScreenSchemeManager;
    }

    /**
     * Sets the private field that getSearchRequestManager returns; null re-enables the lookup by
     * class.
     */
    public static void setSearchRequestManager(final SearchRequestManager searchRequestManager)
    {
        JiraManagers.searchRequestManager = searchRequestManager;
    }

    /**
     * Sets the private field that getUserPropertyManager returns; null re-enables the lazy lookup.
     */
    public static void setUserPropertyManager(UserPropertyManager userPropertyManager)
    {
        JiraManagers.userPropertyManager = userPropertyManager;
    }



    /**
     * Like nearly every getter here, it enters the class-wide lock on every call, even after the
     * field is filled, so all these getters are serialised against one another. If the lookup
     * itself returns null, the field stays null, null is returned, and the next call tries again.
     */
    public static AvatarManager getAvatarManager()
    {
        // The null test and the assignment sit under one lock. Two threads that arrive together
        // run one after the other, and the second finds the field already filled and skips the
        // lookup.
        synchronized (JiraManagers.class)
        {
            if (avatarManager == null)
            {
                avatarManager = ComponentAccessor.getAvatarManager();
            }
        }
        // Read after the lock is released; the value is whatever the lookup or the last setter
        // call left in the field.
        return avatarManager;
    }
    /**
     * If setUserManager stored a non-null value first, this returns it without ever calling
     * ComponentAccessor.
     */
    public static UserManager getUserManager()
    {
        synchronized (JiraManagers.class)
        {
            if(userManager == null)
            {
                userManager = ComponentAccessor.getUserManager();
            }
        }
        return userManager;
    }

    /**
     * Same lock, test and cache steps, using the dedicated ComponentAccessor accessor for
     * projects.
     */
    public static ProjectManager getProjectManager()
    {
        synchronized (JiraManagers.class)
        {
            if (projectManager == null)
            {
                projectManager = ComponentAccessor.getProjectManager();
            }
        }
        return projectManager;
    }

    /**
     * Looks the role manager up by class through ComponentAccessor.getComponent rather than a
     * dedicated accessor; the result is cached the same way.
     */
    public static ProjectRoleManager getProjectRoleManager()
    {
        synchronized (JiraManagers.class)
        {
            if (projectRoleManager == null)
            {
                projectRoleManager = ComponentAccessor.getComponent(ProjectRoleManager.class);
            }
        }
        return projectRoleManager;
    }

    /**
     * Also resolved by class through getComponent, then cached until a setter replaces or clears
     * it.
     */
    public static ProjectComponentManager getProjectComponentManager()
    {
        synchronized (JiraManagers.class)
        {
            if (projectComponentManager == null)
            {
                projectComponentManager = ComponentAccessor.getComponent(ProjectComponentManager.class);
            }
        }
        return projectComponentManager;
    }

    /**
     * Fills permissionManager on first use through the dedicated accessor and returns the cached
     * value afterwards.
     */
    public static PermissionManager getPermissionManager()
    {
        synchronized (JiraManagers.class)
        {
            if (permissionManager == null)
            {
                permissionManager = ComponentAccessor.getPermissionManager();
            }
        }
        return permissionManager;
    }

    /**
     * Reads and fills the groupManager field; its getter name differs from both the field and
     * setGroupManager.
     */
    public static GroupManager getUserGroupManager()
    {
        synchronized (JiraManagers.class)
        {
            if (groupManager == null)
            {
                groupManager = ComponentAccessor.getGroupManager();
            }
        }
        return groupManager;
    }

    /**
     * Lazily resolves and caches the workflow scheme manager under the class lock.
     */
    public static WorkflowSchemeManager getWorkflowSchemeManager()
    {
        synchronized (JiraManagers.class)
        {
            if (workflowSchemeManager == null)
            {
                workflowSchemeManager = ComponentAccessor.getWorkflowSchemeManager();
            }
        }
        return workflowSchemeManager;
    }

    /**
     * Lazily resolves and caches the workflow manager under the class lock.
     */
    public static WorkflowManager getWorkflowManager()
    {
        synchronized (JiraManagers.class)
        {
            if (workflowManager == null)
            {
                workflowManager = ComponentAccessor.getWorkflowManager();
            }
        }
        return workflowManager;
    }

    /**
     * JiraHome has no dedicated accessor call here and is resolved by class through getComponent.
     */
    public static JiraHome getJiraHome()
    {
        synchronized (JiraManagers.class)
        {
            if (jiraHome == null)
            {
                jiraHome = ComponentAccessor.getComponent(JiraHome.class);
            }
        }
        return jiraHome;
    }

    /**
     * Lazily resolves and caches the application properties under the class lock.
     */
    public static ApplicationProperties getApplicationProperties()
    {
        synchronized (JiraManagers.class)
        {
            if (applicationProperties == null)
            {
                applicationProperties = ComponentAccessor.getApplicationProperties();
            }
        }
        return applicationProperties;
    }

    /**
     * Unlike the other getters, this one checks the field before taking the lock. Once the service
     * is cached, calls return without entering the synchronized block, and the lock is held only
     * while the field is still null.
     */
    public static com.atlassian.jira.bc.license.JiraLicenseService getJiraLicenseService()
    {
        if (jiraLicenseService == null)
        {
            synchronized (JiraManagers.class)
            {
                // Second check inside the lock. Two threads can both see null outside, and this
                // test lets only the first perform the lookup; the second finds the field filled.
                if (jiraLicenseService == null)
                {
                    jiraLicenseService = (com.atlassian.jira.bc.license.JiraLicenseService) ComponentAccessor.getComponent(com.atlassian.jira.bc.license.JiraLicenseService.class);
                }
            }
        }
        return jiraLicenseService;
    }

    /**
     * On first use, caches the list that ComponentManager.getComponentsOfType returns for
     * WorkflowDescriptorStore. Every caller receives that same list reference, so if the list is
     * modifiable, a change by one caller is seen by all. An empty list is non-null, so it is
     * cached and never looked up again.
     */
    public static List<WorkflowDescriptorStore> getWorkflowDescriptorStoreList()
    {
        synchronized (JiraManagers.class)
        {
            if (workflowDescriptorStoreList == null)
            {
                workflowDescriptorStoreList = ComponentManager.getComponentsOfType(WorkflowDescriptorStore.class);
            }
        }
        return workflowDescriptorStoreList;
    }

    /**
     * Lazily resolves and caches the issue type scheme manager under the class lock.
     */
    public static IssueTypeSchemeManager getIssueTypeSchemeManager()
    {
        synchronized (JiraManagers.class)
        {
            if (issueTypeSchemeManager == null)
            {
                issueTypeSchemeManager = ComponentAccessor.getIssueTypeSchemeManager();
            }
        }
        return issueTypeSchemeManager;
    }

    /**
     * Resolved by class through getComponent, then cached.
     */
    public static IssueTypeManager getIssueTypeManager()
    {
        synchronized (JiraManagers.class)
        {
            if (issueTypeManager == null)
            {
                issueTypeManager = ComponentAccessor.getComponent(IssueTypeManager.class);
            }
        }
        return issueTypeManager;
    }

    /**
     * Lazily resolves and caches the constants manager under the class lock.
     */
    public static ConstantsManager getConstantsManager()
    {
        synchronized (JiraManagers.class)
        {
            if (constantsManager == null)
            {
                constantsManager = ComponentAccessor.getConstantsManager();
            }
        }
        return constantsManager;
    }


    /**
     * Uses the dedicated accessor, while its sibling for security schemes below goes through
     * getComponent.
     */
    public static IssueSecurityLevelManager getIssueSecurityLevelManager()
    {
        synchronized (JiraManagers.class)
        {
            if (issueSecurityLevelManager == null)
            {
                issueSecurityLevelManager = ComponentAccessor.getIssueSecurityLevelManager();
            }
        }
        return issueSecurityLevelManager;
    }

    /**
     * Resolved by class through getComponent, then cached.
     */
    public static IssueSecuritySchemeManager getIssueSecuritySchemeManager()
    {
        synchronized (JiraManagers.class)
        {
            if (issueSecuritySchemeManager == null)
            {
                issueSecuritySchemeManager = ComponentAccessor.getComponent(IssueSecuritySchemeManager.class);
            }
        }
        return issueSecuritySchemeManager;
    }

    /**
     * Lazily resolves and caches the issue manager under the class lock.
     */
    public static IssueManager getIssueManager()
    {
        synchronized (JiraManagers.class)
        {
            if (issueManager == null)
            {
                issueManager = ComponentAccessor.getIssueManager();
            }
        }
        return issueManager;
    }

    /**
     * The authentication context is cached like the managers, so every caller shares the same
     * context object.
     */
    public static JiraAuthenticationContext getJiraAuthenticationContext()
    {
        synchronized (JiraManagers.class)
        {
            if (jiraAuthenticationContext == null)
            {
                jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
            }
        }
        return jiraAuthenticationContext;
    }

    /**
     * Lazily resolves and caches the issue factory under the class lock.
     */
    public static IssueFactory getIssueFactory()
    {
        synchronized (JiraManagers.class)
        {
            if (issueFactory == null)
            {
                issueFactory = ComponentAccessor.getIssueFactory();
            }
        }
        return issueFactory;
    }

    /**
     * Lazily resolves and caches the issue index manager under the class lock.
     */
    public static IssueIndexManager getIssueIndexManager()
    {
        synchronized (JiraManagers.class)
        {
            if (issueIndexManager == null)
            {
                issueIndexManager = ComponentAccessor.getIssueIndexManager();
            }
        }
        return issueIndexManager;
    }

    /**
     * Lazily resolves and caches the sub-task manager under the class lock.
     */
    public static SubTaskManager getSubTaskManager()
    {
        synchronized (JiraManagers.class)
        {
            if (subTaskManager == null)
            {
                subTaskManager = ComponentAccessor.getSubTaskManager();
            }
        }
        return subTaskManager;
    }

    /**
     * Lazily resolves and caches the mail server manager under the class lock.
     */
    public static MailServerManager getMailServerManager()
    {
        synchronized (JiraManagers.class)
        {
            if (mailServerManager == null)
            {
                mailServerManager = ComponentAccessor.getMailServerManager();
            }
        }
        return mailServerManager;
    }

    /**
     * Lazily resolves and caches the custom field manager under the class lock.
     */
    public static CustomFieldManager getCustomFieldManager()
    {
        synchronized (JiraManagers.class)
        {
            if (customFieldManager == null)
            {
                customFieldManager = ComponentAccessor.getCustomFieldManager();
            }
        }
        return customFieldManager;
    }

    /**
     * Lazily resolves and caches the issue link manager under the class lock.
     */
    public static IssueLinkManager getIssueLinkManager()
    {
        synchronized (JiraManagers.class)
        {
            if (issueLinkManager == null)
            {
                issueLinkManager = ComponentAccessor.getIssueLinkManager();
            }
        }
        return issueLinkManager;
    }

    /**
     * The link type manager is resolved by class through getComponent, unlike the link manager
     * above, which has a dedicated accessor.
     */
    public static IssueLinkTypeManager getIssueLinkTypeManager()
    {
        synchronized (JiraManagers.class)
        {
            if (issueLinkTypeManager == null)
            {
                issueLinkTypeManager = ComponentAccessor.getComponent(IssueLinkTypeManager.class);
            }
        }
        return issueLinkTypeManager;
    }

    /**
     * Lazily resolves and caches the comment manager under the class lock.
     */
    public static CommentManager getCommentManager()
    {
        synchronized (JiraManagers.class)
        {
            if (commentManager == null)
            {
                commentManager = ComponentAccessor.getCommentManager();
            }
        }
        return commentManager;
    }

    /**
     * Lazily resolves and caches the change history manager under the class lock.
     */
    public static ChangeHistoryManager getChangeHistoryManager()
    {
        synchronized (JiraManagers.class)
        {
            if (changeHistoryManager == null)
            {
                changeHistoryManager = ComponentAccessor.getChangeHistoryManager();
            }
        }
        return changeHistoryManager;
    }

    /**
     * Lazily resolves and caches the web resource manager under the class lock.
     */
    public static WebResourceManager getWebResourceManager()
    {
        synchronized (JiraManagers.class)
        {
            if (webResourceManager == null)
            {
                webResourceManager = ComponentAccessor.getWebResourceManager();
            }
        }
        return webResourceManager;
    }

    /**
     * Lazily resolves and caches the user preferences manager under the class lock.
     */
    public static UserPreferencesManager getUserPreferencesManager()
    {
        synchronized (JiraManagers.class)
        {
            if (userPreferencesManager == null)
            {
                userPreferencesManager = ComponentAccessor.getUserPreferencesManager();
            }
        }
        return userPreferencesManager;
    }

    /**
     * The only getter that returns from inside the synchronized block. The returned value is the
     * same, and the lock is released as the method exits.
     */
    public static ServiceManager getServiceManager()
    {
        synchronized (JiraManagers.class)
        {
            if (serviceManager == null)
            {
                serviceManager = ComponentAccessor.getServiceManager();
            }
            return serviceManager;
        }
    }

    /**
     * Lazily resolves and caches the issue event manager under the class lock.
     */
    public static IssueEventManager getIssueEventManager()
    {
        synchronized (JiraManagers.class)
        {
            if (issueEventManager == null)
            {
                issueEventManager = ComponentAccessor.getIssueEventManager();
            }
        }
        return issueEventManager;
    }

    /**
     * Lazily resolves and caches the version manager under the class lock.
     */
    public static VersionManager getVersionManager()
    {
        synchronized (JiraManagers.class)
        {
            if (versionManager == null)
            {
                versionManager = ComponentAccessor.getVersionManager();
            }
        }
        return versionManager;
    }

    /**
     * Resolved by class through getComponent into a private field, then cached.
     */
    public static FieldConfigSchemeManager getFieldConfigSchemeManager()
    {
        synchronized (JiraManagers.class)
        {
            if (fieldConfigSchemeManager == null)
            {
                fieldConfigSchemeManager = ComponentAccessor.getComponent(FieldConfigSchemeManager.class);
            }
        }
        return fieldConfigSchemeManager;
    }

    /**
     * Lazily resolves and caches the field manager under the class lock.
     */
    public static FieldManager getFieldManager()
    {
        synchronized (JiraManagers.class)
        {
            if (fieldManager == null)
            {
                fieldManager = ComponentAccessor.getFieldManager();
            }
        }
        return fieldManager;
    }

    /**
     * Lazily resolves and caches the field screen manager under the class lock.
     */
    public static FieldScreenManager getFieldScreenManager()
    {
        synchronized (JiraManagers.class)
        {
            if (fieldScreenManager == null)
            {
                fieldScreenManager = ComponentAccessor.getFieldScreenManager();
            }
        }
        return fieldScreenManager;
    }

    /**
     * Lazily resolves and caches the options manager under the class lock.
     */
    public static OptionsManager getOptionsManager()
    {
        synchronized (JiraManagers.class)
        {
            if (optionsManager == null)
            {
                optionsManager = ComponentAccessor.getOptionsManager();
            }
        }
        return optionsManager;
    }

    /**
     * Lazily resolves and caches the user utility under the class lock.
     */
    public static UserUtil getUserUtil()
    {
        synchronized (JiraManagers.class)
        {
            if (userUtil == null)
            {
                userUtil = ComponentAccessor.getUserUtil();
            }
        }
        return userUtil;
    }

    /**
     * Resolved by class through getComponent, then cached.
     */
    public static JiraDurationUtils getJiraDurationUtils()
    {
        synchronized (JiraManagers.class)
        {
            if (jiraDurationUtils == null)
            {
                jiraDurationUtils = ComponentAccessor.getComponent(JiraDurationUtils.class);
            }
        }
        return jiraDurationUtils;
    }

    /**
     * Resolved by class through getComponent, then cached.
     */
    public static SearchRequestService getSearchRequestService()
    {
        synchronized (JiraManagers.class)
        {
            if (searchRequestService == null)
            {
                searchRequestService = ComponentAccessor.getComponent(SearchRequestService.class);
            }
        }
        return searchRequestService;
        
    }

    /**
     * Resolved by class through getComponent, then cached.
     */
    public static DatePickerConverter getDatePickerConverter()
    {
        synchronized (JiraManagers.class)
        {
            if (datePickerConverter == null)
            {
                datePickerConverter = ComponentAccessor.getComponent(DatePickerConverter.class);
            }
        }
        return datePickerConverter;
    }

    /**
     * Lazily resolves and caches the worklog manager under the class lock.
     */
    public static WorklogManager getWorklogManager()
    {
        synchronized (JiraManagers.class)
        {
            if (worklogManager == null)
            {
                worklogManager = ComponentAccessor.getWorklogManager();
            }
        }
        return worklogManager;
    }

    /**
     * Resolved by class through getComponent, then cached.
     */
    public static SearchProvider getSearchProvider()
    {
        synchronized (JiraManagers.class)
        {
            if (searchProvider == null)
            {
                searchProvider = ComponentAccessor.getComponent(SearchProvider.class);
            }
        }
        return searchProvider;
    }

    /**
     * Lazily resolves and caches the issue service into a private field.
     */
    public static IssueService getIssueService()
    {
        synchronized (JiraManagers.class)
        {
            if (issueService == null)
            {
                issueService = ComponentAccessor.getIssueService();
            }
        }
        return issueService;
    }
    /**
     * Sets what getIssueService returns; null re-enables the lazy lookup.
     */
    public static void setIssueService(IssueService issueService)
    {
        JiraManagers.issueService = issueService;
    }

    /**
     * Resolved by class through getComponent into a private field, then cached.
     */
    public static MimeManager getMimeManager() {
        synchronized (JiraManagers.class) {
            if (mimeManager == null) {
                mimeManager = ComponentAccessor.getComponent(MimeManager.class);
            }
        }
        return mimeManager;
    }

    /**
     * Sets what getMimeManager returns; null re-enables the lookup by class.
     */
    public static void setMimeManager(MimeManager mimeManager) {
        JiraManagers.mimeManager = mimeManager;
    }

    /**
     * Lazily resolves and caches the attachment manager into a private field.
     */
    public static AttachmentManager getAttachmentManager() {
        synchronized (JiraManagers.class) {
            if (attachmentManager == null) {
                attachmentManager = ComponentAccessor.getAttachmentManager();
            }
        }
        return attachmentManager;
    }

    /**
     * Sets what getAttachmentManager returns; null re-enables the lazy lookup.
     */
    public static void setAttachmentManager(AttachmentManager attachmentManager) {
        JiraManagers.attachmentManager = attachmentManager;
    }

    /**
     * Resolved by class through getComponent into a private field, then cached.
     */
    public static SearchService getSearchService() {
        synchronized (JiraManagers.class) {
            if (searchService == null) {
                searchService = ComponentAccessor.getComponent(SearchService.class);
            }
        }
        return searchService;
    }

    /**
     * Sets what getSearchService returns; null re-enables the lookup by class.
     */
    public static void setSearchService(SearchService searchService) {
        JiraManagers.searchService = searchService;
    }

    /**
     * Lazily resolves and caches the event type manager under the class lock.
     */
    public static EventTypeManager getEventTypeManager() {
        synchronized (JiraManagers.class) {
            if (eventTypeManager == null) {
                eventTypeManager = ComponentAccessor.getEventTypeManager();
            }
        }
        return eventTypeManager;
    }

    /**
     * Sets what getEventTypeManager returns; null re-enables the lazy lookup.
     */
    public static void setEventTypeManager(EventTypeManager eventTypeManager) {
        JiraManagers.eventTypeManager = eventTypeManager;
    }

    /**
     * Lazily resolves and caches the listener manager under the class lock.
     */
    public static ListenerManager getListenerManager() {
        synchronized (JiraManagers.class) {
            if (listenerManager == null) {
                listenerManager = ComponentAccessor.getListenerManager();
            }
        }
        return listenerManager;
    }

    /**
     * Sets what getListenerManager returns; null re-enables the lazy lookup.
     */
    public static void setListenerManager(ListenerManager listenerManager) {
        JiraManagers.listenerManager = listenerManager;
    }

    /**
     * Lazily resolves and caches the field layout manager under the class lock.
     */
    public static FieldLayoutManager getFieldLayoutManager() {
        synchronized (JiraManagers.class) {
            if (fieldLayoutManager == null) {
                fieldLayoutManager = ComponentAccessor.getFieldLayoutManager();
            }
        }
        return fieldLayoutManager;
    }

    /**
     * Sets what getFieldLayoutManager returns; null re-enables the lazy lookup.
     */
    public static void setFieldLayoutManager(FieldLayoutManager fieldLayoutManager) {
        JiraManagers.fieldLayoutManager = fieldLayoutManager;
    }

    /**
     * Resolved by class through getComponent, then cached.
     */
    public static PermissionSchemeManager getPermissionSchemeManager()
    {
        synchronized (JiraManagers.class)
        {
            if (permissionSchemeManager == null)
            {
                permissionSchemeManager = ComponentAccessor.getComponent(PermissionSchemeManager.class);
            }
        }
        return permissionSchemeManager;
    }

    /**
     * Resolved by class through getComponent, then cached.
     */
    public static IssueTypeScreenSchemeManager getIssueTypeScreenSchemeManager()
    {
        synchronized (JiraManagers.class)
        {
            if (issueTypeScreenSchemeManager == null)
            {
                issueTypeScreenSchemeManager = ComponentAccessor.getComponent(IssueTypeScreenSchemeManager.class);
            }
        }
        return issueTypeScreenSchemeManager;
    }

    /**
     * Resolved by class through getComponent, then cached.
     */
    public static FieldScreenSchemeManager getFieldScreenSchemeManager()
    {
        synchronized (JiraManagers.class)
        {
            if (fieldScreenSchemeManager == null)
            {
                fieldScreenSchemeManager = ComponentAccessor.getComponent(FieldScreenSchemeManager.class);
            }
        }
        return fieldScreenSchemeManager;
    }

    /**
     * Resolved by class through getComponent into a private field, then cached.
     */
    public static SearchRequestManager getSearchRequestManager()
    {
        synchronized (JiraManagers.class)
        {
            if (searchRequestManager == null)
            {
                searchRequestManager = ComponentAccessor.getComponent(SearchRequestManager.class);
            }
        }
        return searchRequestManager;
    }

    /**
     * Resolved by class through getComponent into a private field, then cached.
     */
    public static TaskManager getTaskManager() {
        synchronized (JiraManagers.class) {
            if (taskManager == null) {
                taskManager = ComponentAccessor.getComponent(TaskManager.class);
            }
        }
        return taskManager;
    }

    /**
     * Sets what getTaskManager returns; null re-enables the lookup by class.
     */
    public static void setTaskManager(TaskManager taskManager) {
        JiraManagers.taskManager = taskManager;
    }
    /**
     * Lazily resolves and caches the user property manager into a private field.
     */
    public static UserPropertyManager getUserPropertyManager()
    {
        synchronized (JiraManagers.class)
        {
            if (userPropertyManager == null)
            {
                userPropertyManager = ComponentAccessor.getUserPropertyManager();
            }
        }
        return userPropertyManager;
    }

    /**
     * Resolved by class through getComponent into a private field, then cached.
     */
    public static IssueUpdater getIssueUpdater()
    {
        synchronized (JiraManagers.class)
        {
            if (issueUpdater == null)
            {
                issueUpdater = ComponentAccessor.getComponent(IssueUpdater.class);
            }
        }
        return issueUpdater;
    }

    /**
     * Sets what getIssueUpdater returns; null re-enables the lookup by class.
     */
    public static void setIssueUpdater(IssueUpdater issueUpdater)
    {
        JiraManagers.issueUpdater = issueUpdater;
    }
}
