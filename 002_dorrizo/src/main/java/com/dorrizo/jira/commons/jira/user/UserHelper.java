package com.dorrizo.jira.commons.jira.user;

import com.atlassian.core.user.preferences.Preferences;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarsDisabledException;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleActors;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.DelegatingApplicationUser;
import com.atlassian.jira.user.util.UserKeyStore;
import com.dorrizo.jira.commons.jira.JiraManagers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static user, role and permission lookups; there is no instance.
 */
public class  UserHelper {
	private static final Log LOG = LogFactory.getLog(UserHelper.class);

	private UserHelper() { }
	

	/**
	 * Retrieves the locale (language only) for a user. Falls back to the default
	 * locale in case the user preferences are not accessible.
	 * @param u {@link ApplicationUser} object.
	 * @return A {@link Locale} object.
	 */
    public static Locale getUserLocale(ApplicationUser u) {
            
            // Missing preferences or a locale value shorter than two characters keep the JVM
            // default locale.
            final Preferences uprefs = JiraManagers.getUserPreferencesManager().getExtendedPreferences(u);
            Locale locale = Locale.getDefault();
            
            if (uprefs != null ) {
            	String userLocale = uprefs.getString("jira.user.locale");
            	if (userLocale != null && userLocale.length() >= 2) {
            		// Only the language part is kept, e.g. "en_US" becomes "en".
            		locale = new Locale(userLocale.substring(0, 2));
            	}
            }
            return locale;
    }

	public static Locale getUserLanguageCountryLocale(ApplicationUser u) {

		final Preferences uprefs = JiraManagers.getUserPreferencesManager().getExtendedPreferences(u);
		Locale locale = Locale.getDefault();

		if (uprefs != null) {
			final String userLocale = uprefs.getString("jira.user.locale");

			if (userLocale != null) {
				// "de_DE" gives language "de" and country "DE"; "fr" gives "fr" with an empty
				// country; any segment after the second, as in "ja_JP_JP", is dropped.
				final String[] arr = userLocale.split("_");

				if (arr != null) {
					String lang = "";
					String country = "";

					if (arr.length > 0) {
						lang = arr[0];
					}

					if (arr.length > 1) {
						country = arr[1];
					}

					locale = new Locale(lang, country);
				}
			}
		}
		return locale;
	}

    /**
     * Retrieves all users who currently have a Project Role of some kind for a project,
     * for any of the projects the given user is project manager of.
     * Please note that the given user is filtered out of the result.
     * @param user {@link ApplicationUser} object.
     * @return An array of {@link String} objects representing the usernames (keys). Returns an empty array if none found.
     */
	public static String[] getSubordonateUsernamesForProjectManager(final ApplicationUser user) {
        // The array stays null only if the set is null; otherwise its order is the set's iteration
        // order, which is display-name order for the default comparator.
        String[] ret = null;
        final Set<ApplicationUser> users = getSubordonateUsersForProjectManager(user);
        if (users != null) {
            ret = new String[users.size()];
            int i = 0;
            for (ApplicationUser usr: users) {
                ret[i] = usr.getKey();
            	i++;
	        }
        }
        return ret;
   }

	public static Set<String> getSubordonateUsernamesSetForProjectManager(final ApplicationUser user) {
		// Keys are sorted and deduplicated by the TreeSet.
		final Set<String> ret = new TreeSet<String>();
		final Set<ApplicationUser> users = getSubordonateUsersForProjectManager(user);
		if (users != null) {
			for (ApplicationUser usr: users) {
				ret.add(usr.getKey());
			}
		}
		return ret;
	}

   /**
    * Retrieves all users who currently have a Project Role of some kind for a project,
    * for any of the projects the given user is project manager of.
    * Please note that the given user is filtered out of the result.
    * @param user {@link ApplicationUser} object.
    * @return A set of {@link ApplicationUser} objects. Returns an empty set if none found.
    */
   public static Set<ApplicationUser> getSubordonateUsersForProjectManager(final ApplicationUser user) {
       // The default comparator is by display name, so subordinates sharing a display name
       // collapse into one entry.
       return getSubordonateUsersForProjectManager(user,new ApplicationUserFullNameComparator());
   }

	/**
	 * Retrieves all users who currently have a Project Role of some kind for a project,
	 * for any of the projects the given user is project manager of.
	 * Please note that the given user is filtered out of the result.
	 * @param user {@link ApplicationUser} object.
	 * @param prjList list of Projects.
	 * @return A set of {@link ApplicationUser} objects. Returns an empty set if none found.
	 */
	public static Set<ApplicationUser> getSubordonateUsersForProjectManager(final ApplicationUser user, List<Project> prjList) {
		return getSubordonateUsersForProjectManager(user,prjList,new ApplicationUserFullNameComparator());
	}

	/**
    * @param user {@link ApplicationUser} object.
    * @param c {@link Comparator} object.
    * @return A sorted set of {@link ApplicationUser} objects.
    */
   public static Set<ApplicationUser> getSubordonateUsersForProjectManager(final ApplicationUser user, final Comparator<ApplicationUser> c) {
       // Considers every project.
       return getSubordonateUsersForProjectManager(user, JiraManagers.getProjectManager().getProjectObjects(),c);
   }

	/**
	 * @param user {@link ApplicationUser} object.
	 * @param prjList list of projects.
	 * @param c {@link Comparator} object.
	 * @return A sorted set of {@link ApplicationUser} objects.
	 */
	public static Set<ApplicationUser> getSubordonateUsersForProjectManager(final ApplicationUser user,
																			final List<Project> prjList, final Comparator<ApplicationUser> c) {
       // With a comparator the set is a TreeSet, and membership follows the comparator, not
       // equals.
       final Set<ApplicationUser> ret = (c != null) ? (new TreeSet<ApplicationUser>(c)) : (new HashSet<ApplicationUser>());
       
       final ProjectRoleManager prjRoleManager = JiraManagers.getProjectRoleManager();
       
       if (prjList != null && user != null) {
    	   // ---- Collect the role actors of all projects where the user is Project Manager
    	   for (Project p : prjList) {
               // Only projects led by the user contribute actors.
               if (isPM(user, p)) {
			   	// Every role is checked on each led project; a user holding several roles is added
			   	// once.
			   	final  Collection<ProjectRole> projectRoles = prjRoleManager.getProjectRoles();
			   	if (projectRoles != null ) {
			   		for (ProjectRole pr : projectRoles) {
			   			ProjectRoleActors pra = prjRoleManager.getProjectRoleActors(pr, p);
			   			if (pra != null) {
			   				for (ApplicationUser ux : pra.getApplicationUsers()) {
			   					// Actors are resolved again by key; anyone who does not resolve is
			   					// left out.
			   					final ApplicationUser resolved = toUserObject(ux.getKey());
			   					if (resolved != null) ret.add(resolved);
			   				}
			   			}
			   		}
			   	}
               }
   	     }
       }
       // remove ourselves, if we are there.
       if (user != null) {
    	   // the set's comparator may not match equals, so scan by equality
    	   for (Iterator<ApplicationUser> i = ret.iterator(); i.hasNext(); ) {
    		   ApplicationUser x = i.next();
    		   if (x.equals(user)) {
    			   // Break after the first match, since at most one element equals the user.
    			   i.remove();
    			   break;
    		   }
    	   }
       }
       return ret;
   }
   /**
    * Retrieves all the users who have the Project Manager title.
    * @return A set of {@link ApplicationUser} objects. Returns an empty set if none found.
    */
   public static Set<ApplicationUser> getProjectManagers() {
       // A null comparator means an unordered HashSet.
       return getProjectManagers(null);
   }
   /**
    * Retrieves all the users who have the Project Manager title.
    * @param c {@link Comparator} object.
    * @return A set of {@link ApplicationUser} objects. Returns an empty set if none found.
    */
   public static Set<ApplicationUser> getProjectManagers(final Comparator<ApplicationUser> c) {
       final Set<ApplicationUser> ret = (c != null) ? (new TreeSet<ApplicationUser>(c)) : (new HashSet<ApplicationUser>());
       final List<Project> prjList = JiraManagers.getProjectManager().getProjectObjects();
       if (prjList != null) {
    	   for (Project p : prjList) {
    		   // A lead of several projects is added only once.
    		   if (p.getProjectLead() != null)
    			   ret.add(p.getProjectLead());
    	   }
       }
       return ret;
   }
   /**
    * Retrieves all the projects managed by the given user.
    * @param pm {@link ApplicationUser} object.
    * @return A set of {@link Project} objects. Returns an empty set if none found.
    */
   public static Set<Project> getProjectsForProjectManager(ApplicationUser pm) {
       final Set<Project> ret = new HashSet<Project>();
       final List<Project> prjList = JiraManagers.getProjectManager().getProjectObjects();
       if (prjList != null) {
    	   for (Project p : prjList) {
    		   // A missing or unreadable lead never matches; see isPM.
    		   if (isPM(pm, p))
    			   ret.add(p);
    	   }
       }
       return ret;
   }
   /**
    * Gets the Project Manager for a project.
    * @param proj {@link Project} object.
    * @return A {@link ApplicationUser} object. May return <b>null</b>.
    */
   public static ApplicationUser getProjectManager(Project proj) {
	   return (proj != null) ? (proj.getProjectLead()) : (null);
   }
   /**
    * Tells us if a user is Project Manager for whatever project.
    * @param u {@link ApplicationUser} object.
    * @return <b>true</b> if the user is Project Manager.
    */
   public static boolean isProjectManager(ApplicationUser u) {
	   if (u == null)
		   return false;
	   final List<Project> prjList = JiraManagers.getProjectManager().getProjectObjects();
	   // True as soon as one project is led by the user.
	   return isProjectManager(u, prjList);
   }
   
   /**
    * Retrieves all the users who have administrative role.
    * @return A set of {@link ApplicationUser} objects. Returns an empty set if no admins found.
    */
   public static Set<ApplicationUser> getAdministrators() {
       return getAdministrators(null);
   }
   /**
    * Retrieves all the users who have administrative role.
    * @param c {@link Comparator} object.
    * @return A set of {@link ApplicationUser} objects. Returns an empty set if no admins found.
    */
   public static Set<ApplicationUser> getAdministrators(final Comparator<ApplicationUser> c) {
	   final PermissionManager permMgr = JiraManagers.getPermissionManager();
       final Set<ApplicationUser> ret = (c != null) ? (new TreeSet<ApplicationUser>(c)) : (new HashSet<ApplicationUser>());
       // Each user is checked with up to two permission calls, so the cost grows with the total
       // number of users.
       final Set<ApplicationUser> allusers = getAllUsers(c);
       if (allusers != null) {
	       for (ApplicationUser u : allusers) {
	    	   if (isAdmin(u, permMgr))
	    		   ret.add(u);
	       }
       }
       return ret;
   }

   public static boolean isAdministrator(ApplicationUser u) {
       return u != null && isAdmin(u, JiraManagers.getPermissionManager());
   }

   public static Set<ApplicationUser> getTeamLeaders(final Project p)  {
       final Set<ApplicationUser> ret = new HashSet<ApplicationUser>();
       // The project must be non-null; it is dereferenced here.
       final Collection<ProjectComponent> comps = p.getProjectComponents();
       if (comps != null) {
    	   // Lead keys are deduplicated first, so a lead of several components is resolved once;
    	   // empty leads are skipped.
    	   Set<String> userKeys = new HashSet<String>();
    	   for (ProjectComponent pc : comps) {
               String x = pc.getLead();
               if (x != null && !"".equals(x))
            	   userKeys.add(x);
           }
    	   for (String s : userKeys) {
    		   ApplicationUser lead = toUserObject(s);
    		   if (lead != null)
    			   ret.add(lead);
    	   }
       }
       return ret;
   }

   public static boolean isTeamLeader(ApplicationUser u, Project p) {
       if (u == null || p == null)
    	   return false;
       final Collection<ProjectComponent> comps = p.getProjectComponents();
       if (comps != null) {
	       for (ProjectComponent pc : comps) {
		       String x = pc.getLead();
		       // The component lead is resolved key first, as in getTeamLeaders.
		       if (x != null && u.equals(toUserObject(x)))
		           return true;
	       }
       }
       return false;
   }
   /**
    * @return A HashSet
    */
	public static Set<Project> getProjectsForUserWithPermissions(ApplicationUser user, Collection<Integer> permissions, final boolean allPermissions) {
		Set<Project> prjList = new HashSet<Project>();
		PermissionManager permMgr = JiraManagers.getPermissionManager();
		if (user != null && permissions != null) {
			// All-mode starts from every project and keeps those granted for each permission; an
			// empty permission collection therefore returns all projects.
			if (allPermissions) {
				prjList.addAll(JiraManagers.getProjectManager().getProjectObjects());
				for (Integer p : permissions) {
					prjList.retainAll(permMgr.getProjects(p, user));
				}
			} else {
				// Any-mode unions the projects of each permission; an empty collection returns an
				// empty set.
				for (Integer p : permissions) {
					prjList.addAll(permMgr.getProjects(p, user));
				}
			}
		}
		return prjList;
	}
	public static Set<ApplicationUser> getAllUsers() {
		return getAllUsers(null);
	}
    /**
     * Retrieves the {@link ApplicationUser} object, looking it up by key first, then by name.
     * @param uNameOrKey {@link String} representing the user key or user name.
     * @return A {@link ApplicationUser} object. May return <b>null</b>.
     */
    @SuppressWarnings("deprecation")
    public static ApplicationUser toUserObject(String uNameOrKey) {
    	// Key lookup wins: a string that is one user's key and another user's name resolves to the
    	// key owner.
    	ApplicationUser ret = JiraManagers.getUserManager().getUserByKey(uNameOrKey);
    	if (ret == null) {
    		ret = JiraManagers.getUserManager().getUserByName(uNameOrKey);
    	}
    	return ret;
    }

   public static Set<ApplicationUser> getAllUsers(final Comparator<ApplicationUser> c) {
	   final Set<ApplicationUser> ret = (c != null) ? (new TreeSet<ApplicationUser>(c)) : (new HashSet<ApplicationUser>());
	   ret.addAll(getAllApplicationUsers());
       return ret;
   }

   
   @Deprecated
   public static Set<String> getAllUserNames() {
	   // Names are sorted by the TreeSet.
	   final Set<String> ret = new TreeSet<String>();
	   final Collection<ApplicationUser> users = getAllApplicationUsers();
	   if (users != null) {
		   for (final ApplicationUser user: users) {
			   ret.add(user.getName());
		   }
	   }
	   return ret;
   }
   /**
    * @return A set of all user keys.
    */
   public static Set<String> getAllUserKeys() {
	   final Set<String> ret = new TreeSet<String>();
	   final Collection<ApplicationUser> users = getAllApplicationUsers();
	   if (users != null) {
		   for (ApplicationUser user: users) {
			   ret.add(user.getKey());
		   }
	   }
	   return ret;
   }

   public static boolean userExists(String usernameOrKey) {
      return (null != toUserObject(usernameOrKey));
   }

	public static ApplicationUser getUserByEmail(final String email) {
		// Linear scan over all users; the first exact, case-sensitive match is returned, and a
		// null email finds nobody.
		for (final ApplicationUser u : getAllApplicationUsers()) {
			if (u.getEmailAddress() != null && u.getEmailAddress().equals(email)) {
				return u;
			}
		}
		return null;
	}

	public static Collection<ApplicationUser> getAllApplicationUsers() {

		final UserKeyStore userKeyStore = ComponentAccessor.getComponent(UserKeyStore.class);
		// The returned collection is dereferenced at once, so it must be non-null.
		final Collection<User> crowdUsers = JiraManagers.getUserManager().getAllUsers();

		final List<ApplicationUser> users = new ArrayList<ApplicationUser>(crowdUsers.size());

		for (final User user : crowdUsers) {

			final String key = userKeyStore.getKeyForUsername(user.getName());

			// Users without a stored key are logged and left out, so none of the getAll* methods
			// include them.
			if (key != null ) {
				users.add(new DelegatingApplicationUser(key, user));
			}  else {
				LOG.warn(String.format("getAllApplicationUsers, the key for user %s is null, skipping it", user));
			}
		}

		return users;
	}


   public static boolean isUserAssociatedToAnyProject(final ApplicationUser user, final Collection<Project> projs) {
	   if ((user == null) || (projs == null))
		   return false;
	   for (Project proj : projs) {
         // A project counts if the user is its lead, holds permission 20 on it, or has any project
         // role in it; the first such project returns true.
         if (!user.equals(proj.getProjectLead())
               && !ComponentAccessor.getPermissionManager().hasPermission(20, proj, user))
         {
			 final Collection<ProjectRole> roles = JiraManagers.getProjectRoleManager().getProjectRoles(user, proj);
			 if (roles == null || roles.size() <= 0) {
				 continue;
			 }
		 } 
		 return true;
	   }
	   return false;
   }

   public static boolean isUserAssociatedToAnyProject(final ApplicationUser user) {
	   final List<Project> projects = JiraManagers.getProjectManager().getProjectObjects();
       return isUserAssociatedToAnyProject(user, projects);
   }
   /**
    * @param usernameOrKey
    * @return A {@link String} object. It may be empty.
    */
   public static String getAvatarUrl(String usernameOrKey) {
	   try {
		   final ApplicationUser u = toUserObject(usernameOrKey);
		   if (u == null) {
			   if (LOG.isDebugEnabled()){
				   LOG.debug(String.format("Invalid user %s", usernameOrKey));
			   }
			   return "";
		   }
		   // The URL is built as seen by the logged-in user, who is null for anonymous requests.
		   return ComponentAccessor.getAvatarService().getAvatarURL(CurrentUserHelper.getLoggedInUser(), u, Avatar.Size.SMALL).toString();
	   } catch (AvatarsDisabledException ex) {
		   LOG.debug("Avatars are disabled.");
		   return "";
	   }
   }

	// global permissions: 0 = administer, 44 = system admin
	private static boolean isAdmin(final ApplicationUser u, final PermissionManager permMgr) {
		 return permMgr.hasPermission(Permissions.ADMINISTER, u) ||
				permMgr.hasPermission(Permissions.SYSTEM_ADMIN, u);
	}
	private static boolean isProjectManager(final ApplicationUser u, List<Project> prjList) {
		if (prjList != null) {
	       for (Project p : prjList) {
	           if (isPM(u, p))
			       return true;
	       }
        }
        return false;
   }

	/**
	 * An unreadable lead counts as "not the lead" and is logged rather than thrown, so
	 * whole-project scans carry on.
	 */
	private static boolean isPM(ApplicationUser u, Project p) {
		try {
			final ApplicationUser leadUser = p.getProjectLead();
			return leadUser != null && leadUser.equals(u);
		} catch (DataAccessException e) {
			LOG.info(String.format("Missing project leader for project `%s`. Continuing...", p.getKey()));
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Exception when getting lead for project >>%s<<. Exception is: %s",
							p.getKey(), e.getMessage()));
			}
			return false;
		}
   }

}
