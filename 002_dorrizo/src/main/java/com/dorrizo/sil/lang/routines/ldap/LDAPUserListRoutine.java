/*
 * Runs an LDAP query and returns the requested attributes for each user found, as one flat string
 * array. executeRoutine reads the attribute names and the query, then fetches users through the
 * accessor factory. For each non-null user it calls extractAttributes, which calls
 * extractAttribute once per name. Values are appended user by user: with attributes mail and ou
 * and two users, the array is mail1, ou1, mail2, ou2. An LDAP error, a missing query and an empty
 * result each give an empty array.
 */
package com.dorrizo.sil.lang.routines.ldap;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;
import com.dorrizo.sil.ldap.LDAPUser;
import com.dorrizo.sil.ldap.LDAPUserAccessor;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Search a list of users against LDAP and query their attribute list
 */
public class LDAPUserListRoutine extends AbstractRoutine<KeyableArraySILObject<MutableString>> {
	private static final Log LOG = LogFactory.getLog(LDAPUserListRoutine.class);
	private static final SILType[] types = new SILType[]{TypeInst.STRING, TypeInst.STRING};

	public LDAPUserListRoutine(String name) {
		super(name, types, false);
	}

	@Override
	protected SILValue<KeyableArraySILObject<MutableString>> executeRoutine(SILContext ctx, List<SILValue> params) {
		SILValue<?> attribSil = params.get(0);
		// One argument can carry several attribute names, and their order fixes the column order
		// in the result.
		List<String> attributes = attribSil.toStringArray();

		String query = StringUtils.trim(params.get(1).toStringValue());
		Collection<LDAPUser> users = null;
		if (query != null) {
			try {
				users = LDAPUserAccessor.Factory.getInstance().getUsers(query);
			} catch (NamingException | IOException ex) {
				// After a logged failure, users stays null and the empty-array branch below is
				// taken.
				LOG.error("Cannot access LDAP. Please review the configuration.", ex);
			}
		} else {
			String msg = "LDAPUserRecord: NO LDAP QUERY ?";
			LOG.warn(msg);
			return SILValueFactory.stringArray();
		}

		if (users != null && users.size() != 0) {
			List<String> ret = new LinkedList<>();
			for (LDAPUser u : users) {
				if (u == null) {
					continue;
				} else {
					if (LOG.isDebugEnabled())
						LOG.debug(String.format("Extracting attributes %s from user %s",
								attributes, u.getDN()));
					List<String> extractedAttributes = extractAttributes(attributes, u);
					if (LOG.isDebugEnabled())
						LOG.debug(String.format("Extracted attribute values %s from user %s",
								extractedAttributes, u.getDN()));
					// extractAttributes gives null when no attributes were requested, so in that
					// case the result stays empty.
					if (extractedAttributes != null) {
						ret.addAll(extractedAttributes);
					}
				}
			}//for-each user

			return SILValueFactory.stringArray(ret);
		} else {
			LOG.debug("No users found");
			return SILValueFactory.stringArray();
		}
	}


	private List<String> extractAttributes(List<String> attributes, LDAPUser u) {
		if (attributes == null || attributes.size() == 0) { // no attributes requested
			return null;
		} else {
			List<String> values = new LinkedList<>();
			for (String attr : attributes) {
				// There is one entry per requested name even when the user lacks it, so positions
				// stay aligned across users.
				values.add(extractAttribute(attr, u));
			}
			return values;
		}
	}

	private String extractAttribute(String attr, LDAPUser u) {
		if (attr == null) {
			// The empty string keeps the slot for a null name, so the per-user column count does
			// not shift.
			return "";
		}
		List<String> ret = u.getAttribute(attr);
		if (ret == null) {
			// fall back to the matching components of the DN
			ret = new LinkedList<>();
			String[] pieces;
			// Matching uses the exact, case-sensitive prefix name= on DN pieces split at commas
			// and not trimmed. For example, ou on cn=a,ou=x,ou=y yields x and y, while a bare ou=
			// piece is skipped.
			String attrEQ = attr + "="; int attrEQLen = attrEQ.length();
			String dn = u.getDN();
			if (dn != null) {
				pieces = dn.split(",");
				if (pieces != null) {
					for (String s : pieces) {
						if (s.startsWith(attrEQ) && s.length() > attrEQLen) {
							ret.add(s.substring(attrEQLen));
						}
					}
				}
			}
		}
		if (ret.size() == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (String s : ret) { // TODO Check some quoting/escaping here
			// Several values are joined with a pipe, so the x and y above become x|y; the trailing
			// pipe is removed below.
			sb.append(s).append("|");
		}
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}

		return sb.toString();
	}

	/**
	 * @see com.dorrizo.sil.lang.AbstractRoutine#getParams()
	 */
	@Override
	public String getParams() {
		return "(attributes, ldapQuery)";
	}

	@Override
	public SILType<KeyableArraySILObject<MutableString>> getReturnType() {
		return TypeInst.STRING_ARR;
	}

}
