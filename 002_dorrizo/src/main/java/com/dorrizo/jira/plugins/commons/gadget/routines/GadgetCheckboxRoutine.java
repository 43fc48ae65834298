/*
 * Registers a checkbox field with ScreenBuilder as a side effect of running the routine from a
 * script. The routine reads the label and checked state, and optionally a required flag and a
 * description. A blank label stops the script with a RunGadgetSilScriptException. The useful
 * effect is the added field, not the returned value.
 */
package com.dorrizo.jira.plugins.commons.gadget.routines;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.plugins.commons.gadget.fields.GadgetFieldDescriptor;
import com.dorrizo.jira.plugins.commons.gadget.fields.GadgetInputType;
import com.dorrizo.jira.plugins.commons.gadget.fields.ScreenBuilder;
import com.dorrizo.jira.plugins.commons.gadget.fields.SingleInputDescriptor;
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
 * Gadget routine for creating checkboxes
 */
public class GadgetCheckboxRoutine extends AbstractRoutine<MutableString> {

	private final static Log LOG = LogFactory.getLog( GadgetCheckboxRoutine.class);
	/**
	 * Two accepted signatures: (string, boolean) or (string, boolean, boolean, string), matching
	 * the forms listed by getParams.
	 */
	private static final SILType[][] types = new SILType[][] {
											  { TypeInst.STRING, TypeInst.BOOLEAN},
											  { TypeInst.STRING, TypeInst.BOOLEAN, TypeInst.BOOLEAN, TypeInst.STRING}
											 };

	public GadgetCheckboxRoutine(String name) {
		super(name, types);
	}

	@Override
	protected SILValue<MutableString> executeRoutine(SILContext ctx, List<SILValue> params) {
		String sLabel = params.get( 0 ).toStringValue();
		// A label that trims to null is rejected before any field is added.
		if (StringUtils.trim( sLabel ) == null )
		{
			LOG.error( "Label parameter is missing ... getting out" );
			throw new RunGadgetSilScriptException( RunGadgetSilScriptException.Motivation.LABEL_PARAMETER_REQUIRED, "Label parameter is required");
		}
		
		boolean isChecked = params.get( 1 ).toBoolValue();
		boolean isRequired = false;
		String description = null;
		// Only the four-argument form sets these values. With two arguments the field is not
		// required and has no description.
		if (params.size() == 4)
		{
			isRequired = params.get( 2 ).toBoolValue();
			description = params.get( 3 ).toStringValue();
		}
		
		// The checked state is stored as the field's single value: "checked" when true, an empty
		// string when false.
		ScreenBuilder.addField( new GadgetFieldDescriptor( sLabel, GadgetInputType.SINGLE_CHECKBOX, new SingleInputDescriptor( isChecked ? "checked": "" ), isRequired, description ) );
		return SILValueFactory.string();
	}

	@Override
	public String getParams() {
		return "(label, isChecked[, isRequired, fieldDescription])";
	}

	@Override
	public SILType<MutableString> getReturnType() {
		return TypeInst.STRING;
	}

}
