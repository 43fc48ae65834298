/*
 * Runs an LDAP query and returns every user found as a structure inside an array typed by
 * LdapUserStructSILType. executeRoutine fetches users through the accessor factory, converts each
 * one with LdapUserStructSILType.from, and builds the result with SILValueFactory.ofType. An LDAP
 * error, a missing query or no users each yield an empty array of the same type, so every return
 * path gives a value of the declared array type.
 */
package com.dorrizo.sil.lang.routines.ldap;

import com.dorrizo.common.util.StringUtils;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.ArraySILType;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.LdapUserStructSILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;
import com.dorrizo.sil.ldap.LDAPUser;
import com.dorrizo.sil.ldap.LDAPUserAccessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Search a list of users against LDAP and query their attribute list
 */
public class LDAPUserStructRoutine extends AbstractRoutine<KeyableArraySILObject<List<Object>>> {
    private static final Log LOG = LogFactory.getLog(LDAPUserStructRoutine.class);
    private static final SILType types0[] = new SILType[]{TypeInst.STRING};
    /**
     * This array type is built from the user structure type. getReturnType and every result use
     * it, so the declared and actual types agree.
     */
    private ArraySILType<KeyableArraySILObject<List<Object>>, List<Object>> RETURN_TYPE =
            TypeInst.staticArrayOf(LdapUserStructSILType.getInstance());

    public LDAPUserStructRoutine(String name) {
        super(name, new SILType[][]{types0}, false);
    }

    @Override
    protected SILValue<KeyableArraySILObject<List<Object>>> executeRoutine(SILContext ctx, List<SILValue> params) {
        Collection<LDAPUser> users;

        try {
            String query = StringUtils.trim(params.get(0).toStringValue());
            if (query != null) {
                users = LDAPUserAccessor.Factory.getInstance().getUsers(query);
            } else {
                String msg = "LDAPUserRecord: NO LDAP QUERY ?";
                LOG.warn(msg);
                // Setting users to null sends the missing-query case to the same empty-array
                // return as an empty search.
                users = null;
            }
        } catch (NamingException | IOException ex) {
            LOG.error("Cannot access LDAP. Please review the configuration.", ex);
            return SILValueFactory.ofType(RETURN_TYPE);
        }

        if (users == null || users.isEmpty()) {
            return SILValueFactory.ofType(RETURN_TYPE);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Transforming users %s to structures.", users));
        }
        List<List<Object>> transformedUsers = new ArrayList<>();
        // Users are converted in the collection's iteration order, one structure per user, with no
        // filtering.
        for (LDAPUser user : users) {
            transformedUsers.add(LdapUserStructSILType.from(user));
        }
        return SILValueFactory.ofType(RETURN_TYPE, transformedUsers);
    }

    /**
	 * @see AbstractRoutine#getParams()
	 */
	@Override
	public String getParams() {
		return "(ldapQuery)";
	}

	@Override
	public SILType<KeyableArraySILObject<List<Object>>> getReturnType() {
		return RETURN_TYPE;
	}
}
