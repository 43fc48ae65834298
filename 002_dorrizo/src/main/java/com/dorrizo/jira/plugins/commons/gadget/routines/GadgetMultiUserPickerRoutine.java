/*
 * Declares a multi-user picker field on the gadget screen. executeRoutine takes a label, a list of
 * default user values, a required flag and a description, and wraps each default in a
 * UserInputValue. It also checks whether the logged-in user holds the USER_PICKER global
 * permission. That result goes with the field descriptor to ScreenBuilder.addField, and the
 * routine returns an empty string.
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
import com.dorrizo.jira.plugins.commons.gadget.fields.MultiUserInputDescriptor;
import com.dorrizo.jira.plugins.commons.gadget.fields.ScreenBuilder;
import com.dorrizo.jira.plugins.commons.gadget.fields.UserInputValue;
import com.dorrizo.jira.plugins.commons.gadget.services.RunGadgetSilScriptException;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.List;

public class GadgetMultiUserPickerRoutine extends AbstractRoutine<MutableString> {

	/**
	 * One fixed signature of four arguments, so the flag and the description are not optional for
	 * this field.
	 */
	private static final SILType[] types = new SILType[] { 
			TypeInst.STRING, 
			TypeInst.STRING,
			TypeInst.BOOLEAN,
			TypeInst.STRING			
	};

	public GadgetMultiUserPickerRoutine(String name) {
		super(name, types, false);
	}

	@Override
	protected SILValue<MutableString> executeRoutine(SILContext ctx,
			List<SILValue> params) {
		String sLabel = params.get(0).toStringValue();
		// A label reduced to null by StringUtils.trim ends the script with
		// LABEL_PARAMETER_REQUIRED.
		if ( StringUtils.trim(sLabel) == null ) {
			throw new RunGadgetSilScriptException(RunGadgetSilScriptException.Motivation.LABEL_PARAMETER_REQUIRED, "Label parameter is required");
		}
		List<String> defaults = params.get(1).toStringArray();
		boolean isRequired = params.get(2).toBoolValue();
		String description = params.get(3).toStringValue();
		
		List<UserInputValue> values = new ArrayList<UserInputValue>();
		// Each default string becomes its own UserInputValue, in the same order. An empty default
		// list gives a picker with no preselected users.
		for(String value : defaults) {
			values.add(new UserInputValue(value));
		}
		// The permission is checked for whoever is logged in when the script runs.
		ApplicationUser user = CurrentUserHelper.getLoggedInUser();		
		// global permission id 27 (user picker / browse users)
		boolean hasBrowsePermission = JiraManagers.getPermissionManager().hasPermission(Permissions.USER_PICKER, user);

		// The field kind is fixed here instead of being passed to the constructor, and the
		// permission result is the last argument.
		ScreenBuilder.addField(new GadgetFieldDescriptor( sLabel, GadgetInputType.MULTI_USER_PICKER, 		
				new MultiUserInputDescriptor( values ) , 
				isRequired, description, hasBrowsePermission ) );
		
		return SILValueFactory.string();
	}

	@Override
	public String getParams() {
		return "(label, defaultValue, isRequired, fieldDescription)";
	}

	@Override
	public SILType<MutableString> getReturnType() {
		return TypeInst.STRING;
	}

}
