/*
 * Answers, for a SIL script, whether a named user has a user property whose key is the given name
 * with "jira.meta." in front. executeRoutine trims both string arguments and throws a SILException
 * when either is missing. An unknown user is only logged. Otherwise the prefixed key is looked up
 * among the keys of the user's property set.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.user.UserHelper;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Determines if the given user has a particular property
 * (stored under the "jira.meta." prefix).
 * 
 */
public class HasUserPropertyRoutine extends AbstractRoutine<MutableBoolean> {

	private static final Log LOG = LogFactory
			.getLog(HasUserPropertyRoutine.class);

	/**
	 * Two string parameters, user first and property second, in the same order as getParams.
	 */
	private static SILType[] types = new SILType[] { TypeInst.STRING, TypeInst.STRING };

	private static final String MANDATORY_PREFIX = "jira.meta.";

	public HasUserPropertyRoutine(String name) {
		super(name, types, false);
	}

	@Override
	protected SILValue<MutableBoolean> executeRoutine(SILContext ctx,
			List<SILValue> params) {

		// Both values are trimmed before the null checks, so the lookups below get the trimmed
		// forms.
		String username = StringUtils.trim(params.get(0).toStringValue());
		String property = StringUtils.trim(params.get(1).toStringValue());

		if (username == null) {
			final String msg = "Cannot check property for null user";
			LOG.error(msg);

			throw new SILException(msg);
		}

		if (property == null) {
			final String msg = String.format(
					"Cannot check null property for user >>%s<<", username);
			LOG.error(msg);

			throw new SILException(msg);
		}

		// An unknown user is logged, not thrown as the null arguments above are, and the caller
		// gets the no-argument bool() result.
		if (!UserHelper.userExists(username)) {
			LOG.error(String.format("User >>%s<< does not exist.", username));

			return SILValueFactory.bool();
		}

		final ApplicationUser u = UserHelper.toUserObject(username);
		PropertySet ps = JiraManagers.getUserPropertyManager()
				.getPropertySet(u);

		// A property of "team" becomes the key "jira.meta.team", so scripts never pass the prefix
		// themselves.
		final String key = new StringBuilder().append(MANDATORY_PREFIX)
				.append(property).toString();

		// A missing property set counts as not having the property.
		return SILValueFactory.bool((ps != null) && (ps.getKeys().contains(key)));
	}

	@Override
	public String getParams() {
		return "(user, property)";
	}

	@Override
	public SILType<MutableBoolean> getReturnType() {
		return TypeInst.BOOLEAN;
	}

}
