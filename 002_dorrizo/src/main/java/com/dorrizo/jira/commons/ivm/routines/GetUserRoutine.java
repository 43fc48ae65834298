/*
 * Builds a SIL struct describing a Jira user from a username or key. The struct layout comes from
 * UserSILType's shared instance. executeRoutine resolves the user through UserHelper, then fills
 * the key, username, displayname and email fields from the ApplicationUser getters. When no user
 * matches, it logs at debug level and returns the struct built from the untouched builder, so
 * callers always get a struct value rather than an error.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.jira.commons.ivm.UserSILType;
import com.dorrizo.jira.commons.jira.user.UserHelper;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.StructSILType;
import com.dorrizo.sil.lang.type.DefaultStructSILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Возвращает структуру с информацией о запрошенном пользователе.
 */
public class GetUserRoutine extends AbstractRoutine<List<Object>> {
    private static final Log LOG = LogFactory.getLog(GetUserRoutine.class);
    /**
     * Single string parameter, read as either a username or a user key.
     */
    private static final SILType[] TYPES = { TypeInst.STRING /* usernameOrKey */ };
    private static final DefaultStructSILType RETURN_TYPE = UserSILType.getInstance();

    public GetUserRoutine(final String name) {
        super(name, TYPES);
    }

    @Override
    protected SILValue<List<Object>> executeRoutine(final SILContext context, final List<SILValue> params) {
        final String usernameOrKey = params.get(0).toStringValue();
        final ApplicationUser user = UserHelper.toUserObject(usernameOrKey);
        // A builder is requested on every call, before the user check, so both the empty result
        // and the filled result come from it.
        final StructSILType.StructValueBuilder<List<Object>> builder = RETURN_TYPE.builder();
        if (user == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("No user with username or key %s", usernameOrKey));
            }
            return SILValueFactory.struct(RETURN_TYPE, builder.value());
        }
        // Each getter result is wrapped in a SIL string and unwrapped again with getObject(). The
        // struct list therefore stores the underlying string objects, not SILValue wrappers.
        final List<Object> userStruct = builder
                    .field("key", SILValueFactory.string(user.getKey()).getObject())
                    .field("username", SILValueFactory.string(user.getName()).getObject())
                    .field("displayname", SILValueFactory.string(user.getDisplayName()).getObject())
                    .field("email", SILValueFactory.string(user.getEmailAddress()).getObject())
                    .value();
        return SILValueFactory.struct(RETURN_TYPE, userStruct);
    }

    @Override
    public SILType<List<Object>> getReturnType() {
        // Returns the same shared struct type that results are built from, so the declared type
        // and the actual type agree.
        return RETURN_TYPE;
    }

    @Override
    public String getParams() {
        return "(usernameOrKey)";
    }
}
