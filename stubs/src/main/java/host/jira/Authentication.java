// The host's signed-in user, global permissions and translations (part of the host stand-in: Jira is not rebuilt).
package host.jira;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.PermissionSchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.sal.api.message.I18nResolver;

/**
 * The user signed in on the current thread; the global permissions of the administrators' and users'
 * groups, the project permissions of the permission schemes; the texts of the i18n bundles the plugins declare (a missing key gives the key itself).
 */
public class Authentication implements JiraAuthenticationContext, PermissionManager, I18nHelper, I18nResolver {

	private final ThreadLocal<ApplicationUser> user = new ThreadLocal<ApplicationUser>();
	private final Users users;
	private final List<ResourceBundle> bundles = new ArrayList<ResourceBundle>();

	public Authentication(Users users) {
		this.users = users;
	}

	/** Adds a plugin's i18n bundle, e.g. "com.example.i18n" loaded by the plugin's class loader. */
	public synchronized void addBundle(String baseName, ClassLoader loader) {
		bundles.add(ResourceBundle.getBundle(baseName, Locale.ROOT, loader));
	}

	@Override
	public ApplicationUser getUser() {
		return user.get();
	}

	@Override
	public void setLoggedInUser(ApplicationUser u) {
		user.set(u);
	}

	@Override
	public Locale getLocale() {
		return Locale.getDefault();
	}

	@Override
	public I18nHelper getI18nHelper() {
		return this;
	}

	@Override
	public synchronized String getText(String key) {
		for (ResourceBundle b : bundles) {
			try {
				return b.getString(key);
			} catch (MissingResourceException e) {
				// next bundle
			}
		}
		return key;
	}

	@Override
	public String getText(String key, String value1) {
		return MessageFormat.format(getText(key), value1);
	}

	@Override
	public String getText(String key, Serializable... arguments) {
		return MessageFormat.format(getText(key), (Object[]) arguments);
	}

	// PermissionManager

	@Override
	public boolean hasPermission(int permissionsId, ApplicationUser u) {
		if (u == null || !u.getDirectoryUser().isActive()) {
			return false;
		}
		for (Group g : users.getGroupsWithPermission(permissionsId)) {
			if (users.isUserMemberOfGroup(u.getDirectoryUser(), g)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasPermission(int permissionsId, Issue issue, ApplicationUser u) {
		return hasPermission(permissionsId, issue.getProjectObject(), u);
	}

	/** A project permission: granted to the active user by the project's permission scheme. */
	@Override
	public boolean hasPermission(int permissionsId, Project project, ApplicationUser u) {
		return u != null && u.getDirectoryUser().isActive()
				&& ((Schemes) ComponentAccessor.getComponent(PermissionSchemeManager.class)).isGranted(project, permissionsId, u);
	}

	@Override
	public Collection<Project> getProjects(int permissionId, ApplicationUser u) {
		List<Project> list = new ArrayList<Project>();
		for (Project p : ComponentAccessor.getProjectManager().getProjectObjects()) {
			if (hasPermission(permissionId, p, u)) {
				list.add(p);
			}
		}
		return list;
	}
}
