/*
 * Stores a string value as a property of a user, for a script routine that takes a user name, a
 * key and a value. The key always gets MANDATORY_PREFIX in front of it, so a script key "color" is
 * stored as "jira.meta.color". Execution first checks the user name and the key and confirms that
 * the user exists. It then fetches the user's property set, refuses an existing key that is not
 * settable, writes the value with setString and returns a default string value.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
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

/** Sets the property of a user.<br/>
 * The property name prefix is {@link #MANDATORY_PREFIX}.
 */
public class SetUserPropertyRoutine extends AbstractRoutine<MutableString> {
	
	private static final Log LOG = LogFactory.getLog(SetUserPropertyRoutine.class);

	/**
	 * Declares three string parameters, in the order user, key, value; the constructor passes this
	 * array to the superclass.
	 */
	private static SILType[] types = new SILType[] {TypeInst.STRING, TypeInst.STRING, TypeInst.STRING};
	
	public static final String MANDATORY_PREFIX = "jira.meta.";
	
	public SetUserPropertyRoutine(String name) {
		super(name, types);
	}

	@Override
	protected SILValue<MutableString> executeRoutine(SILContext ctx, List<SILValue> params) {
		// The user name and the key are trimmed but the value is not, so spaces around the value
		// are stored as given.
		String username = StringUtils.trim(params.get(0).toStringValue());
		String key = StringUtils.trim(params.get(1).toStringValue());
		String property = params.get(2).toStringValue();
		
		if (username == null) {
			String msg = "Cannot set property for null user";
			LOG.error(msg);
			throw new SILException(msg);
		}
		
		if (key == null) {
			String msg = String.format("Cannot set property >>%s<< with null key for user >>%s<<", property, username);
			LOG.error(msg);
			throw new SILException(msg);
		}
		
		// Existence is checked first, so toUserObject below is only reached for a known user name;
		// an unknown name throws a SILException instead.
		if (! UserHelper.userExists(username)) {
			String msg = String.format("User >>%s<< does not exist.", username);
			LOG.error(msg);
			throw new SILException(msg);
		}
		
		ApplicationUser u = UserHelper.toUserObject(username);
		
		PropertySet ps = ComponentAccessor.getUserPropertyManager().getPropertySet(u);
		String fullKey = new StringBuilder(MANDATORY_PREFIX).append(key).toString();
		
		// A new key is written without a settable check; only an existing key must pass
		// isSettable, and failing it throws before anything is written.
		if (! ps.getKeys().contains(fullKey)) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Property >>%s<< is undefined for user >>%s<<. Defining now.", key, username));
			}
		} else {
			if (! ps.isSettable(fullKey)) {
				String msg = String.format("Property with key >>%s<< is not settable.", fullKey);
				LOG.error(msg);
				throw new SILException(msg);
			}
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Overwriting current value >>%s<< for property key >>%s<< with value >>%s<<", ps.getAsActualType(fullKey).toString(), fullKey, property));
			}
		}
		
		// Both the new-key path and the overwrite path reach this single write.
		ps.setString(fullKey, property);
		
		return SILValueFactory.string();
	}

	@Override
	public String getParams() {
		return "(#{user}, #{propertyKey}, #{propertyValue})";
	}

	@Override
	public SILType<MutableString> getReturnType() {
		return TypeInst.STRING;
	}

}
