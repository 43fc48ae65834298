// The host's in-memory Jira (part of the host stand-in: Jira is not rebuilt).
package host;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.Context;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

import com.atlassian.crowd.embedded.impl.ImmutableUser;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.opensymphony.workflow.loader.WorkflowLoader;

import host.jira.Attachments;
import host.jira.Authentication;
import host.jira.Avatars;
import host.jira.ChangeHistory;
import host.jira.Comments;
import host.jira.Components;
import host.jira.ConfigSchemes;
import host.jira.CustomFields;
import host.jira.IssueEvents;
import host.jira.Links;
import host.jira.Listeners;
import host.jira.Search;
import host.jira.Workflows;
import host.jira.Worklogs;
import host.jira.Constants;
import host.jira.PluginClasses;
import host.jira.Projects;
import host.jira.ProjectRoles;
import host.jira.Schemes;
import host.jira.Screens;
import host.jira.Services;
import host.jira.HostMailQueue;
import host.jira.HostScheduler;
import host.jira.Issues;
import host.jira.JiraSettings;
import host.jira.Tokens;
import host.jira.Users;
import host.jira.Versions;
import webwork.action.ActionContext;

/**
 * Jira's state, held in memory, and its services: each is registered with {@link ComponentAccessor} under the
 * interfaces the plugins ask for, and offered to the plugins' components. At start the admin user of the
 * settings is created in the administrators' group, and the osworkflow files the setting "workflows" names
 * (comma-separated) are loaded as workflows.
 */
public class InMemoryJira {

	private final Map<String, Object> components = new LinkedHashMap<String, Object>();
	/**
	 * Upgrade build numbers live only in this map, so after each start getUpgradeBuild gives 0 and
	 * JiraHost runs every upgrade task with a build number above 0 again. SAL in Jira keeps the
	 * last build in plugin settings, so there a task that ran once stays done across restarts.
	 */
	private final Map<String, Integer> upgradeBuilds = new HashMap<String, Integer>();
	private final Users users = new Users();
	private final Authentication authentication = new Authentication(users);
	private final JiraSettings settings;
	private final HostScheduler scheduler = new HostScheduler();
	private final PluginClasses pluginClasses = new PluginClasses();
	private final Services services = new Services(scheduler, pluginClasses);
	private final HostMailQueue mailQueue;
	private final Workflows workflows = new Workflows(pluginClasses);
	private final Listeners listeners;
	private final File home;

	InMemoryJira(JiraHost host, HostEventPublisher events) throws Exception {
		home = new File(host.getSetting("jira.home", "jira-home")).getAbsoluteFile();
		home.mkdirs();
		Map<String, String> s = new HashMap<String, String>();
		for (String n : new String[] { "smtp.host", "smtp.port", "smtp.user", "smtp.password", "smtp.from" }) {
			if (host.getSetting(n, null) != null) {
				s.put(n, host.getSetting(n, null));
			}
		}
		settings = new JiraSettings(home, s);
		mailQueue = new HostMailQueue(settings);

		register("eventPublisher", com.atlassian.event.api.EventPublisher.class, events);
		listeners = new Listeners(events, pluginClasses);
		register("listenerManager", com.atlassian.jira.event.ListenerManager.class, listeners);
		register("jiraSettings", settings, com.atlassian.jira.config.properties.ApplicationProperties.class,
				com.atlassian.jira.config.util.JiraHome.class, com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration.class,
				com.atlassian.mail.server.MailServerManager.class, com.atlassian.jira.config.util.AttachmentPathManager.class,
				com.atlassian.plugin.webresource.WebResourceManager.class, com.atlassian.plugin.webresource.WebResourceUrlProvider.class);
		register("users", users, com.atlassian.jira.user.util.UserManager.class, com.atlassian.crowd.embedded.api.CrowdService.class,
				com.atlassian.jira.security.groups.GroupManager.class, com.atlassian.jira.security.GlobalPermissionManager.class,
				com.atlassian.jira.user.UserPropertyManager.class, com.atlassian.jira.user.preferences.UserPreferencesManager.class);
		register("userKeyStore", com.atlassian.jira.user.util.UserKeyStore.class, (com.atlassian.jira.user.util.UserKeyStore) name -> {
			com.atlassian.jira.user.ApplicationUser u = users.getUserByName(name);
			return u == null ? null : u.getKey();
		});
		register("authentication", authentication, com.atlassian.jira.security.JiraAuthenticationContext.class,
				com.atlassian.jira.security.PermissionManager.class, com.atlassian.jira.util.I18nHelper.class,
				com.atlassian.sal.api.message.I18nResolver.class);
		register("avatarService", com.atlassian.jira.avatar.AvatarService.class, new Avatars(settings));
		// The callback runs directly on the calling thread with no transaction around it, so
		// nothing is rolled back when it throws. SAL's TransactionTemplate in Jira runs it inside
		// a database transaction instead.
		register("transactionTemplate", com.atlassian.sal.api.transaction.TransactionTemplate.class, new TransactionTemplate() {
			@Override
			public <T> T execute(TransactionCallback<T> action) {
				return action.doInTransaction();
			}
		});
		register("schedulerService", com.atlassian.scheduler.SchedulerService.class, scheduler);
		register("mailQueue", com.atlassian.mail.queue.MailQueue.class, mailQueue);
		register("issueManager", new Issues(), com.atlassian.jira.issue.IssueManager.class, com.atlassian.jira.issue.IssueFactory.class,
				com.atlassian.jira.issue.util.IssueUpdater.class, com.atlassian.jira.config.SubTaskManager.class,
				com.atlassian.jira.issue.watchers.WatcherManager.class);
		register("issueEventManager", com.atlassian.jira.event.issue.IssueEventManager.class, new IssueEvents(events));
		register("changeHistoryManager", com.atlassian.jira.issue.changehistory.ChangeHistoryManager.class, new ChangeHistory());
		register("customFieldManager", new CustomFields(), com.atlassian.jira.issue.CustomFieldManager.class,
				com.atlassian.jira.issue.customfields.manager.OptionsManager.class, com.atlassian.jira.issue.fields.FieldManager.class);
		register("commentManager", com.atlassian.jira.issue.comments.CommentManager.class, new Comments());
		register("worklogManager", com.atlassian.jira.issue.worklog.WorklogManager.class, new Worklogs());
		register("issueLinkManager", new Links(), com.atlassian.jira.issue.link.IssueLinkManager.class,
				com.atlassian.jira.issue.link.IssueLinkTypeManager.class, com.atlassian.jira.issue.link.RemoteIssueLinkManager.class);
		register("attachmentManager", com.atlassian.jira.issue.AttachmentManager.class, new Attachments(new File(settings.getAttachmentPath())));
		register("mimeManager", com.atlassian.jira.util.mime.MimeManager.class, new com.atlassian.jira.util.mime.MimeManager());
		register("searchService", new Search(events), com.atlassian.jira.bc.issue.search.SearchService.class,
				com.atlassian.jira.issue.search.SearchProvider.class, com.atlassian.jira.issue.search.SearchRequestManager.class,
				com.atlassian.jira.bc.filter.SearchRequestService.class, com.atlassian.jira.issue.index.IssueIndexManager.class);
		for (String f : host.getSetting("workflows", "").split(",")) {
			if (!f.trim().isEmpty()) {
				// as Jira imports a workflow: under the file's name, without its extension
				File file = new File(f.trim());
				workflows.addWorkflow(file.getName().replaceFirst("\\.[^.]*$", ""), WorkflowLoader.load(file.toURI().toURL()));
			}
		}
		register("workflowManager", workflows, com.atlassian.jira.workflow.WorkflowManager.class, com.atlassian.jira.bc.issue.IssueService.class);
		register("serviceManager", com.atlassian.jira.service.ServiceManager.class, services);
		register("constants", new Constants(), com.atlassian.jira.config.ConstantsManager.class,
				com.atlassian.jira.event.type.EventTypeManager.class);
		register("projectManager", com.atlassian.jira.project.ProjectManager.class, new Projects());
		ProjectRoles roles = new ProjectRoles(users);
		register("projectRoleManager", roles, com.atlassian.jira.security.roles.ProjectRoleManager.class,
				com.atlassian.jira.bc.projectroles.ProjectRoleService.class);
		register("projectService", getComponents().get("projectManager"), com.atlassian.jira.bc.project.ProjectService.class,
				com.atlassian.jira.avatar.AvatarManager.class);
		register("userUtil", new com.atlassian.jira.user.util.UserUtilImpl(), com.atlassian.jira.user.util.UserUtil.class,
				com.atlassian.jira.user.util.UserUtilImpl.class);
		register("versionManager", com.atlassian.jira.project.version.VersionManager.class, new Versions());
		register("projectComponentManager", com.atlassian.jira.bc.project.component.ProjectComponentManager.class, new Components());
		register("permissionSchemeManager", com.atlassian.jira.permission.PermissionSchemeManager.class, Schemes.permissionSchemes(roles));
		register("notificationSchemeManager", com.atlassian.jira.notification.NotificationSchemeManager.class,
				new Schemes("NotificationScheme", 10000L, "Default Notification Scheme"));
		register("workflowSchemeManager", com.atlassian.jira.workflow.WorkflowSchemeManager.class,
				new Schemes("WorkflowScheme", 10000L, "Default Workflow Scheme"));
		register("issueSecuritySchemeManager", new Schemes("IssueSecurityScheme", null, null),
				com.atlassian.jira.issue.security.IssueSecuritySchemeManager.class, com.atlassian.jira.issue.security.IssueSecurityLevelManager.class);
		register("configSchemes", new ConfigSchemes(), com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager.class,
				com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager.class,
				com.atlassian.jira.issue.fields.screen.issuetype.IssueTypeScreenSchemeManager.class,
				com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager.class);
		register("jiraContextTreeManager", com.atlassian.jira.issue.context.manager.JiraContextTreeManager.class,
				new com.atlassian.jira.issue.context.manager.JiraContextTreeManager());
		register("fieldScreenManager", com.atlassian.jira.issue.fields.screen.FieldScreenManager.class, new Screens());
		register("tokenManager", com.atlassian.jira.rpc.auth.TokenManager.class, new Tokens(users));
		authentication.addBundle("host.jira.texts", InMemoryJira.class.getClassLoader());

		users.addGroup(Users.ADMINISTRATORS);
		users.addGroup(Users.USERS);
		users.addGroup("jira-developers");
		String admin = host.getSetting("admin.user", "admin");
		users.addUser(ImmutableUser.newUser().name(admin).displayName("Administrator").emailAddress(admin + "@localhost")
				.active(true).toUser(), host.getSetting("admin.password", "admin"));
		users.addUserToGroup(admin, Users.ADMINISTRATORS);

		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, HostNaming.class.getName());
		for (String n : host.getSettingNames()) {
			if (n.startsWith("ds.") && n.endsWith(".url")) {
				String ds = n.substring(3, n.length() - 4);
				HostNaming.bind(ds, HostNaming.dataSource(host.getSetting(n, null), host.getSetting("ds." + ds + ".user", null),
						host.getSetting("ds." + ds + ".password", null)));
			}
		}
	}

	/** Registers one service under several interfaces. */
	@SafeVarargs
	private final void register(String name, Object service, Class<?>... types) {
		for (Class<?> t : types) {
			register(name, t, service);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void register(String name, Class type, Object service) {
		ComponentAccessor.registerComponent(type, service);
		components.put(name, service);
	}

	/** The services by bean name, offered to the plugins' components. */
	public Map<String, Object> getComponents() {
		return components;
	}

	public File getHome() {
		return home;
	}

	public Users getUsers() {
		return users;
	}

	boolean authenticate(String user, String password) {
		return users.authenticate(user, password);
	}

	void enterRequest(String user, HttpServletRequest request, HttpServletResponse response) {
		authentication.setLoggedInUser(user == null ? null : users.getUserByName(user));
		ActionContext.setContext(request, response);
	}

	void leaveRequest() {
		authentication.setLoggedInUser(null);
		ActionContext.setContext(null, null);
	}

	/** Takes in what Jira takes from a plugin it enabled: its i18n bundles, the classes its workflows, services and listeners may name. */
	void pluginLoaded(HostPlugin plugin) {
		pluginClasses.add(plugin.getClassLoader());
		for (Element r : plugin.getDescriptor().getModules("resource")) {
			if ("i18n".equals(r.getAttribute("type"))) {
				authentication.addBundle(r.getAttribute("location"), plugin.getClassLoader());
			}
		}
	}

	/** Called once the plugins are loaded and the server is up. */
	void started(String baseUrl) {
		settings.setBaseUrl(baseUrl);
	}

	int getUpgradeBuild(String pluginKey) {
		Integer n = upgradeBuilds.get(pluginKey);
		return n == null ? 0 : n;
	}

	void setUpgradeBuild(String pluginKey, int build) {
		upgradeBuilds.put(pluginKey, build);
	}

	void stop() {
		scheduler.shutdown();
		mailQueue.shutdown();
		HostNaming.clear();
		ComponentAccessor.clearComponents();
	}
}
