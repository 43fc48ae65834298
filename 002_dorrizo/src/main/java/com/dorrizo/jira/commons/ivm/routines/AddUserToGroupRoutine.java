/*
 * Adds an existing user to an existing group and reports whether the user ended up a member. The
 * user and group names are trimmed and resolved first, and a user who is already a member yields
 * false. The add itself goes through a method named addUserToGroup, found by reflection on the
 * runtime Crowd service class. Its return value becomes the result, or a fresh membership check
 * does when it returns nothing.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.runtime.GroupNotFoundException;
import com.atlassian.crowd.exception.runtime.OperationFailedException;
import com.atlassian.crowd.exception.runtime.UserNotFoundException;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.user.UserHelper;
import com.dorrizo.jira.commons.util.JiraUtils;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.lang.reflect.Method;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Adds specified user to specified group
 */
public class AddUserToGroupRoutine extends AbstractRoutine<MutableBoolean> {

    private final static Log LOG = LogFactory.getLog(AddUserToGroupRoutine.class);

    private static SILType[] types = {TypeInst.STRING, TypeInst.STRING};

    public AddUserToGroupRoutine(final String name) {
        super(name, types);
    }

    @Override
    protected SILValue<MutableBoolean> executeRoutine(final SILContext ctx, final List<SILValue> params) {

        // Trimming happens before the null check, and the user is resolved before the group name
        // is read, so a missing user is reported first.
        String userName = StringUtils.trim(params.get(0).toStringValue());
        if (userName == null) {
            final String msg = "Empty user provided.";
            LOG.error(msg);
            return SILValueFactory.bool(false);
        }
        ApplicationUser user = UserHelper.toUserObject(userName);
        if (user == null) {
            final String msg = String.format("User >>%s<< does not exist.", userName);
            LOG.error(msg);
            return SILValueFactory.bool(false);
        }

        String groupName = StringUtils.trim(params.get(1).toStringValue());
        if (groupName == null) {
            final String msg = "Empty group name provided.";
            LOG.error(msg);
            return SILValueFactory.bool(false);
        }
        Group group = JiraManagers.getUserGroupManager().getGroup(groupName);
        if (group == null) {
            final String msg = String.format("Group >>%s<< does not exist.", groupName);
            LOG.error(msg);
            return SILValueFactory.bool(false);
        }

        CrowdService cs = ComponentAccessor.getCrowdService();

        // Already belonging to the group counts as failure and is logged as an error, so callers
        // cannot tell it apart from a failed add by the result alone.
        if (cs.isUserMemberOfGroup(user.getDirectoryUser(), group)) {
            String msg = String.format("User %s is already in group %s", userName, groupName);
            LOG.error(msg);
            return SILValueFactory.bool(false);
        }
        try {
            // getDeclaredMethod searches only the concrete class of the service instance, not its
            // supertypes, for a method taking exactly User and Group.
            final Method addUserToGroup = cs.getClass().getDeclaredMethod("addUserToGroup", User.class, Group.class);
            Object result = addUserToGroup.invoke(cs, user.getDirectoryUser(), group);
            // A void method comes back from invoke as null, so membership is queried again to
            // decide the outcome.
            if ((result == null) || (result instanceof Void)) {
                return SILValueFactory.bool(cs.isUserMemberOfGroup(user.getDirectoryUser(), group));
            }
            // A Boolean return is passed through unchanged; any other return type falls through to
            // the false at the end.
            if (result instanceof Boolean) {
                return SILValueFactory.bool(((Boolean) result).booleanValue());
            }
        } catch (GroupNotFoundException e) {
            final String msg = String.format("Group >>%s<< does not exist.", groupName);
            LOG.error(msg, e);
        } catch (UserNotFoundException e) {
            final String msg = String.format("User >>%s<< does not exist.", userName);
            LOG.error(msg, e);
        } catch (OperationFailedException e) {
            final String msg = "Operation failed";
            LOG.error(msg, e);
        } catch (Exception e) {
            final String msg = String.format("Failed to invoke addUserToGroup method, JIRA version is %s",
                JiraUtils.getJiraVersion());
            LOG.error(msg, e);
        }

        return SILValueFactory.bool(false);
    }

    @Override
    public String getParams() {
        return "(user, group)";
    }

    @Override
    public SILType<MutableBoolean> getReturnType() {
        return TypeInst.BOOLEAN;
    }

}
