/*
 * Implements a script routine that takes a label, a default user value, a required flag and a
 * description, and registers a user picker field for the gadget screen through ScreenBuilder. It
 * rejects a blank label before doing anything else. It then checks whether the logged-in user
 * holds the user picker permission and stores that flag in the field descriptor. The return value
 * is a string value, not a handle to the field, so the field is reachable only through what
 * ScreenBuilder keeps.
 */
package com.dorrizo.jira.plugins.commons.gadget.routines;

import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.user.CurrentUserHelper;
import com.dorrizo.jira.plugins.commons.gadget.fields.GadgetFieldDescriptor;
import com.dorrizo.jira.plugins.commons.gadget.fields.GadgetInputType;
import com.dorrizo.jira.plugins.commons.gadget.fields.ScreenBuilder;
import com.dorrizo.jira.plugins.commons.gadget.fields.UserInputDescriptor;
import com.dorrizo.jira.plugins.commons.gadget.fields.UserInputValue;
import com.dorrizo.jira.plugins.commons.gadget.services.RunGadgetSilScriptException;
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
 * Adds a user picker field to the gadget screen.
 */
public class GadgetUserPickerRoutine extends AbstractRoutine<MutableString> {
    private static final Log LOG = LogFactory.getLog(GadgetUserPickerRoutine.class);

    /**
     * The signature in call order is label, default value, isRequired, description, and
     * executeRoutine reads params by these same indexes.
     */
    private static final SILType[] types = new SILType[] {
            TypeInst.STRING, TypeInst.STRING, TypeInst.BOOLEAN, TypeInst.STRING
    };

    public GadgetUserPickerRoutine(final String name) {
        super(name, types, false);
    }

    @Override
    protected SILValue<MutableString> executeRoutine(
        final SILContext ctx, final List<SILValue> params) {

        String sLabel = params.get(0).toStringValue();
        // A trim result of null counts as a missing label. The exception carries
        // LABEL_PARAMETER_REQUIRED so callers can tell this case apart from other script failures.
        if(StringUtils.trim(sLabel) == null) {
            LOG.error("Label parameter is missing ... getting out");
            throw new RunGadgetSilScriptException(RunGadgetSilScriptException.Motivation.LABEL_PARAMETER_REQUIRED, "Label parameter is required");
        }
        
        String defaultValue = params.get(1).toStringValue();
        boolean isRequired = params.get(2).toBoolValue();
        String description = params.get(3).toStringValue();
        ApplicationUser user = CurrentUserHelper.getLoggedInUser();
        // The permission result does not stop the field from being added; it is passed into the
        // descriptor as its last argument.
        boolean hasBrowsePermission = JiraManagers.getPermissionManager().
            hasPermission(Permissions.USER_PICKER, user);
        ScreenBuilder.addField(new GadgetFieldDescriptor(sLabel, GadgetInputType.USER_PICKER,
            new UserInputDescriptor(new UserInputValue(defaultValue)), isRequired, description, hasBrowsePermission));
        return SILValueFactory.string();
    }

    @Override
    public SILType<MutableString> getReturnType() {
        return TypeInst.STRING;
    }

    @Override
    public String getParams() {
        return "(label, defaultValue, isRequired, fieldDescription)";
    }
}
