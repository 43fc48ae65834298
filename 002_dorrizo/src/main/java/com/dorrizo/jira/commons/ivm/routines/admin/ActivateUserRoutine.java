/*
 * Marks a user as active. The username is trimmed and resolved to a user object. The routine then
 * checks that the user manager may update that user, and stores an active copy of the directory
 * user. Every failure path logs and returns the factory's default boolean rather than throwing.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.impl.ImmutableUser;
import com.atlassian.jira.component.ComponentAccessor;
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

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActivateUserRoutine extends AbstractRoutine<MutableBoolean> {
	private static final Log LOG = LogFactory.getLog(ActivateUserRoutine.class);
	private static final SILType<MutableBoolean> RET_TYPE = TypeInst.BOOLEAN;
	
	private static SILType[] types = {TypeInst.STRING};
	
	public ActivateUserRoutine(String name) {
		super(name, types);
	}

	protected SILValue<MutableBoolean> executeRoutine(SILContext context, List<SILValue> params) {
		String username = StringUtils.trim(params.get(0).toStringValue());
		// Missing usernames, unknown users and refused updates all return the same default
		// boolean, so the script cannot distinguish them.
		if (username == null) {
			LOG.error("Cannot activate null user");
			return SILValueFactory.bool();
		}
		
		ApplicationUser user = UserHelper.toUserObject(username);
		if (user == null) {
			LOG.error(String.format("User >>%s<< does not exist.", username));
			return SILValueFactory.bool();
		}

		UserManager userManager = ComponentAccessor.getUserManager();
		// Users that cannot be updated, as decided by the user manager, are skipped with only an
		// info-level log.
		if (!userManager.canUpdateUser(user)) {
			LOG.info(String.format("Not allowed to update user's %s active flag. ", user));
			return SILValueFactory.bool();
		}
		
		// The directory user is copied with only its active flag changed, and the copy is what
		// gets saved.
		User activeUser = ImmutableUser.newUser(user.getDirectoryUser()).active(true).toUser();
		try {
			userManager.updateUser(activeUser);
			return SILValueFactory.bool(true);
		} catch (Exception e) {
			String msg = String.format("Could not set user's %s active flag to false.", user.getName());
			LOG.error(String.format("%s: %s", msg, e.getMessage()));
			return SILValueFactory.bool();
		}
	}
	
	public SILType<MutableBoolean> getReturnType() {
		return RET_TYPE;
	}

	public String getParams() {
		return "(username)";
	}
}
