/*
 * Exposes user creation to scripts. It takes username, display name, email and password, and
 * checks each for a null value in that order. The first missing one makes the routine log and
 * return false. Otherwise it asks the user utility to create the user without a notification. It
 * returns true on success and false when creation or permission exceptions occur.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.user.util.UserUtilImpl;
import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates a new user without sending a notification.
 */
@SuppressWarnings("serial")
public class CreateUserRoutine extends AbstractRoutine<MutableBoolean>{

    private static final Log LOG = LogFactory.getLog(CreateUserRoutine.class);

    /**
     * Argument order: username, displayName, email, password; the indices in executeRoutine follow
     * this order.
     */
    @SuppressWarnings("rawtypes")
    private static SILType[] types = new SILType[]{ TypeInst.STRING, TypeInst.STRING, TypeInst.STRING, TypeInst.STRING };

    private static SILType<MutableBoolean> RET_TYPE = TypeInst.BOOLEAN;

    public CreateUserRoutine(String name) {
        super(name, types);
    }

    @Override
    protected SILValue<MutableBoolean> executeRoutine(SILContext context, List<SILValue> params) {
        SILValue username = params.get(0);
        SILValue displayName = params.get(1);
        SILValue email = params.get(2);
        SILValue password = params.get(3);

        // Only null values are refused; an empty string passes this check and is handed to the
        // user utility as is.
        if (username.isNull()) {
            LOG.error("No username provided.");
            return SILValueFactory.bool(false);
        }

        if (displayName.isNull()) {
            LOG.error("No displayName provided.");
            return SILValueFactory.bool(false);
        }

        if (email.isNull()) {
            LOG.error("No email address provided.");
            return SILValueFactory.bool(false);
        }

        if (password.isNull()) {
            LOG.error("No password provided.");
            return SILValueFactory.bool(false);
        }

        try {
            // The utility takes its arguments in a different order from the routine's own:
            // username, password, email, displayName.
            ComponentAccessor.getComponentOfType(UserUtilImpl.class).createUserNoNotification(
                    username.toStringValue(),
                    password.toStringValue(),
                    email.toStringValue(),
                    displayName.toStringValue()
                );
            return SILValueFactory.bool(true);
        } catch (CreateException e) {
            String msg = String.format("Could not create user %s. Error occurred.", username.toStringValue());
            LOG.error(msg, e);
        } catch (PermissionException e) {
            String msg = String.format("Could not create user %s, because currentuser doesn't have permission to add users. Error occurred.", username.toStringValue());
            LOG.error(msg, e);
        }
        return SILValueFactory.bool(false);
    }

    @Override
    public SILType<MutableBoolean> getReturnType() {
        return RET_TYPE;
    }

    @Override
    public String getParams() {
        return "(username, displayName, email, password)";
    }

}
