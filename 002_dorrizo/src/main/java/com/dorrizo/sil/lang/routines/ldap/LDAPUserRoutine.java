/*
 * Looks up a single LDAP user and returns the values of one attribute as a string array. Two
 * signatures are registered: two strings (attribute and LDAP query) or six strings (the attribute
 * plus cn, dn, group, email and class criteria). executeRoutine picks the lookup by argument
 * count. extractAttrib then reads the attribute from the user, or from matching parts of its DN
 * when the user has no such attribute. A missing query, no criteria, no user or an LDAP error
 * gives an empty array. Any other argument count throws RoutineException, which the catch below
 * does not intercept.
 */
package com.dorrizo.sil.lang.routines.ldap;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.RoutineException;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;
import com.dorrizo.sil.ldap.LDAPUser;
import com.dorrizo.sil.ldap.LDAPUserAccessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LDAPUserRoutine extends AbstractRoutine<KeyableArraySILObject<MutableString>> {
	private static final Log LOG = LogFactory.getLog(LDAPUserRoutine.class);
	private static final SILType types0[] = new SILType[]{TypeInst.STRING, TypeInst.STRING};
	private static final SILType types1[] =
			new SILType[]{TypeInst.STRING,
			TypeInst.STRING, TypeInst.STRING, TypeInst.STRING,
			TypeInst.STRING, TypeInst.STRING
	};

	public LDAPUserRoutine(String name) {
		super(name, new SILType[][]{types0, types1}, false);
	}

	@Override
	protected SILValue<KeyableArraySILObject<MutableString>> executeRoutine(SILContext ctx, List<SILValue> params) {
		try {
			LDAPUser u = null;
			String attribSpec;

			// attribSpec is assigned in both accepted cases and the default case throws, which is
			// why it can be read after the switch.
			switch (params.size()) {
				case 2: // attrib spec AND ldapQuery spec  => single attrib
					attribSpec = StringUtils.trim(params.get(0).toStringValue());
					String query = StringUtils.trim(params.get(1).toStringValue());
					if (query != null) {
						u = LDAPUserAccessor.Factory.getInstance().getUser(query);
					} else {
						String msg = "LDAPUserRecord: NO LDAP QUERY ?";
						LOG.warn(msg);
					}
					break;
				case 6: // attrib spec AND cn spec, dn spec, group spec, email spec, ldapClazz spec => single
					attribSpec = StringUtils.trim(params.get(0).toStringValue());
					String cn = StringUtils.trim(params.get(1).toStringValue());
					String dn = StringUtils.trim(params.get(2).toStringValue());
					String group = StringUtils.trim(params.get(3).toStringValue());
					String email = StringUtils.trim(params.get(4).toStringValue());
					String ldapClazz = StringUtils.trim(params.get(5).toStringValue());
					// One non-null criterion is enough to search, and the criteria left null are
					// passed on as null.
					if (cn != null || dn != null || group != null || email != null || ldapClazz != null) {
						u = LDAPUserAccessor.Factory.getInstance()
								.getUser(cn, dn, group, email, ldapClazz);
					} else {
						String msg = "LDAPUserRecord: NO CRITERIA ?";
						LOG.warn(msg);
					}
					break;
				default:
					String msg = "LDAPUserRecord: Invalid number of parameters. "
							+ "We are expecting 2 or 6 parameters";
					LOG.error(msg);
					throw new RoutineException(msg);
			}

			// With no user found, the attribute is never read and an empty array is returned.
			return u != null ? SILValueFactory.stringArray(extractAttrib(attribSpec, u))
					: SILValueFactory.stringArray();
		} catch (NamingException | IOException ex) {
			LOG.error("Cannot access LDAP. Please review the configuration.", ex);
			return SILValueFactory.stringArray();
		}
	}

	private String[] extractAttrib(String attr, LDAPUser u) {
		if (attr == null) {
			return null;
		}
		List<String> ret = u.getAttribute(attr);
		// Unlike LDAPUserListRoutine, multiple values are not joined: each becomes its own
		// element, so ou on cn=a,ou=x,ou=y yields x and y as two entries.
		if (ret == null) {// fall back to the matching components of the DN
			String[] pieces;
			String attrEQ = attr + "="; int attrEQLen = attrEQ.length();
			List<String> dnValues = new ArrayList<>();

			String dn = u.getDN();
			if (dn != null) {
				pieces = dn.split(",");
				if (pieces != null) {
					for (String val : pieces) {
						// Pieces must start with the exact text name= and are not trimmed, and
						// empty values such as a bare ou= are skipped.
						if (val.startsWith(attrEQ) && val.length() > attrEQLen) {
							dnValues.add(val.substring(attrEQLen));
						}
					}
				}
			}
			return dnValues.toArray(new String[dnValues.size()]);
		} else {
			return ret.toArray(new String[ret.size()]);
		}
	}

	/**
	 * @see com.dorrizo.sil.lang.AbstractRoutine#getParams()
	 */
	@Override
	public String getParams() {
		return "(attrib, ldapQuery)";
	}

	@Override
	public SILType<KeyableArraySILObject<MutableString>> getReturnType() {
		return TypeInst.STRING_ARR;
	}
}
