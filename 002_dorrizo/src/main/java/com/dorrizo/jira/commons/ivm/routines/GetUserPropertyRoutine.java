/*
 * Reads a user property for a SIL script from the Jira user property set, under keys namespaced by
 * a fixed prefix. Both arguments are trimmed. A null user or property name raises SILException. An
 * unknown user or an unset key only logs and returns the no-argument SILValueFactory.string()
 * value. Existence is checked with UserHelper.userExists before the user object is fetched and its
 * PropertySet opened.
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

public class GetUserPropertyRoutine extends AbstractRoutine<MutableString> {

    private static final Log LOG = LogFactory.getLog(GetUserPropertyRoutine.class);

    private static SILType[] types = {TypeInst.STRING, TypeInst.STRING};

    /**
     * Prepended to every property name the caller passes, so scripts give only the short name. It
     * is public, so other classes can refer to the same prefix.
     */
    public static final String MANDATORY_PREFIX = "jira.meta.";

    public GetUserPropertyRoutine(String name) {
        super(name, types, false);
    }

    @Override
    protected SILValue<MutableString> executeRoutine(SILContext ctx, List<SILValue> params) {
        String username = StringUtils.trim(params.get(0).toStringValue());
        String property = StringUtils.trim(params.get(1).toStringValue());

        // These null checks stop the script with SILException, unlike the not-found cases below,
        // which return an empty string value.
        if (username == null) {
            String msg = "Cannot get property for null user";
            LOG.error(msg);

            throw new SILException(msg);
        }

        if (property == null) {
            String msg = String.format("Cannot get null property for user >>%s<<", username);
            LOG.error(msg);

            throw new SILException(msg);
        }

        if (!UserHelper.userExists(username)) {
            String msg = String.format("User >>%s<< does not exist.", username);
            LOG.error(msg);

            return SILValueFactory.string();
        }

        ApplicationUser user = UserHelper.toUserObject(username);

        PropertySet ps = ComponentAccessor.getUserPropertyManager().getPropertySet(user);

        // For example, a property argument of phone gives the key jira.meta.phone.
        String key = new StringBuilder(MANDATORY_PREFIX).append(property).toString();
        // The key is looked up in getKeys() first, so an unset property falls through to the debug
        // log instead of reaching getAsActualType. A stored value of any type is converted with
        // toString().
        if ((ps != null) && ps.getKeys().contains(key)) {
            return SILValueFactory.string(ps.getAsActualType(key).toString());
        }

        LOG.debug(String.format("Property >>%s<< is undefined for user >>%s<<", property, username));
        return SILValueFactory.string();
    }

    @Override
    public String getParams() {
        return "(user, property)";
    }

    @Override
    public SILType<MutableString> getReturnType() {
        return TypeInst.STRING;
    }
}
