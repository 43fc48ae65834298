/*
 * Deactivates a named user for a script and returns a boolean. It trims the username and resolves
 * it to a user, returning the default boolean if either step fails. When the user manager may
 * update the user, it stores a copy of the directory user with the active flag off. Otherwise it
 * removes the user from every group that holds one of three global permissions. The result then
 * reports whether all of those removals succeeded.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.impl.ImmutableUser;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.user.UserHelper;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Deactivates a user. This is a principal administrative operation. It
 * actually tries to set user's active flag to false. However, if not allowed
 * to do so, it will remove user from groups that are associated with global
 * permissions.
 */
@SuppressWarnings("serial")
public class DeactivateUserRoutine extends AbstractRoutine<MutableBoolean> {

    private static final Log LOG = LogFactory.getLog(DeactivateUserRoutine.class);

    private static final SILType<MutableBoolean> RET_TYPE = TypeInst.BOOLEAN;

    /**
     * A single string argument: the username.
     */
    @SuppressWarnings("rawtypes")
    private static SILType[] types = new SILType[]{TypeInst.STRING};

    public DeactivateUserRoutine(String name) {
        super(name, types);
    }

    @Override
    protected SILValue<MutableBoolean> executeRoutine(SILContext context, List<SILValue> params) {
        // A null after trimming and an unknown user both yield the factory's no-argument boolean
        // rather than an exception.
        String username = StringUtils.trim(params.get(0).toStringValue()); // username
        if (username == null) {
            String msg = "Cannot deactivate null user";
            LOG.error(msg);
            return SILValueFactory.bool();
        }
        ApplicationUser user = UserHelper.toUserObject(username);
        if (user == null) {
            String msg = String.format("User >>%s<< does not exist.", username);
            LOG.error(msg);
            return SILValueFactory.bool();
        }

        UserManager userManager = ComponentAccessor.getUserManager();
        // The branch depends on the user manager's canUpdateUser answer for this user, so the
        // outcome can differ between users in different directories.
        if (userManager.canUpdateUser(user)) {
            // Builds a new immutable copy of the directory user with only the active flag changed;
            // the original user object is left untouched.
            User inactiveUser = ImmutableUser.newUser(user.getDirectoryUser()).active(false).toUser();
            try {
                userManager.updateUser(inactiveUser);
                return SILValueFactory.bool(true);
            } catch (Exception e) {
                String msg = String.format("Could not set user's %s active flag to false.", user.getName());
                LOG.error(String.format("%s: %s", msg, e.getMessage()));
                return SILValueFactory.bool();
            }
        } else {
            LOG.info(String
                    .format("Not allowed to update user's %s active flag. Will instead remove user from groups associated to global permissions.",
                    user));
            // The boolean passed back is true only if every needed group removal succeeded,
            // including the case where none was needed.
            boolean removed = removeUserFromGlobalPermissionsGroups(user.getDirectoryUser());
            return SILValueFactory.bool(removed);
        }
    }

    @Override
    public SILType<MutableBoolean> getReturnType() {
        return RET_TYPE;
    }

    @Override
    public String getParams() {
        return "(username)";
    }

    /**
     * Removes <code>user</code> from groups associated with global permissions
     * @param user the user to remove
     * @return true if total user removal from global permissions' groups
     */
    private boolean removeUserFromGlobalPermissionsGroups(com.atlassian.crowd.embedded.api.User user) {
        // Used when the user cannot be updated directly; the group manager answers the membership
        // check for each group.
        GroupManager groupManager = ComponentAccessor.getGroupManager();

        // global permission ids to look up groups for
        int[] globalPerms = new int[] { Permissions.ADMINISTER, Permissions.SYSTEM_ADMIN, Permissions.USE };
        // A set, so a group holding several of these permissions is checked and removed only once.
        Set<Group> globalGroups = new HashSet<Group>();
        GlobalPermissionManager gpm = ComponentAccessor.getGlobalPermissionManager();
        for(int perm: globalPerms) {
            globalGroups.addAll(gpm.getGroupsWithPermission(perm));
        }

        CrowdService crowdService = ComponentAccessor.getCrowdService();
        // Starts true, so a user who belongs to none of the groups counts as fully removed.
        boolean removed = true;
        for(Group g: globalGroups) {
            // Groups the user is not in are skipped, not counted as failures.
            if (groupManager.isUserInGroup(user, g)) {
                try {
                    // A false answer and an exception both mark the result as failed, but the loop
                    // continues, so the user is still removed from the remaining groups.
                    if (!crowdService.removeUserFromGroup(user, g)) {
                        removed = false;
                    }
                } catch (Exception e) {
                    LOG.error(String.format("Cannot remove user >>%s<< from group >>%s<<", user.getName(), g.getName()), e);
                    removed = false;
                }
            }
        }
        return removed;
    }

}
