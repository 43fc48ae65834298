/*
 * Declares a multi-select field on the gadget screen with a list of options and several default
 * selections. The script supplies the label, options and defaults, and optionally a required flag
 * and a description. These are wrapped in a MultiValueMultiSelectDescriptor together with the map
 * from getRenderParams and registered through ScreenBuilder.addField. The routine returns an empty
 * string, and a subclass can override getRenderParams to change how the field is drawn.
 */
package com.dorrizo.jira.plugins.commons.gadget.routines;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.plugins.commons.gadget.fields.GadgetFieldDescriptor;
import com.dorrizo.jira.plugins.commons.gadget.fields.GadgetInputType;
import com.dorrizo.jira.plugins.commons.gadget.fields.MultiValueMultiSelectDescriptor;
import com.dorrizo.jira.plugins.commons.gadget.fields.ScreenBuilder;
import com.dorrizo.jira.plugins.commons.gadget.services.RunGadgetSilScriptException;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GadgetMultiOptionsMultiSelectRoutine extends AbstractRoutine<MutableString> {

	private static final Log LOG = LogFactory.getLog(GadgetMultiOptionsMultiSelectRoutine.class);
	/**
	 * Three or five arguments: label, options and defaults, then optionally the required flag and
	 * the description.
	 */
	private static final SILType[][] types = new SILType[][] {
		new SILType[] {TypeInst.STRING, TypeInst.STRING,TypeInst.STRING},
		new SILType[] {TypeInst.STRING, TypeInst.STRING, TypeInst.STRING, TypeInst.BOOLEAN, TypeInst.STRING}
    }; 
	/**
	 * Field kind passed in at construction and set on every descriptor this routine registers.
	 */
	private GadgetInputType type;
	
	public GadgetMultiOptionsMultiSelectRoutine(String name, GadgetInputType type) {

		super(name, types);
		this.type = type;
	}	

	
	/* (non-Javadoc) 
	 * @see com.dorrizo.sil.lang.AbstractRoutine#executeRoutine(com.dorrizo.sil.lang.SILContext, java.util.List)
	 */
	@Override
	protected SILValue<MutableString> executeRoutine(SILContext ctx, List<SILValue> params) {
		String sLabel = params.get(0).toStringValue();
		// A label that StringUtils.trim turns into null stops the script with
		// LABEL_PARAMETER_REQUIRED before the screen is touched.
		if ( StringUtils.trim(sLabel) == null ) {
			LOG.error("Label parameter is missing ... getting out");
			throw new RunGadgetSilScriptException(RunGadgetSilScriptException.Motivation.LABEL_PARAMETER_REQUIRED, "Label parameter is required");
		}	
		// Options and defaults are both read as string arrays, so each argument can carry several
		// values.
		List<String> options = params.get(1).toStringArray();
		List<String> defaults = params.get(2).toStringArray();
		boolean isRequired = false;
		String description = null;
		// Only the five-argument form sets these; with three arguments the field stays optional
		// and has no description.
		if(params.size() == 5 ) {
			isRequired = params.get(3).toBoolValue();
			description = params.get(4).toStringValue();
		}
		ScreenBuilder.addField(new GadgetFieldDescriptor( sLabel, this.type,  
				new MultiValueMultiSelectDescriptor(defaults, options, getRenderParams() ), isRequired, description));
		return SILValueFactory.string();		
		
	}


	/* (non-Javadoc)
	 * @see com.dorrizo.sil.lang.AbstractRoutine#getParams()
	 */
	@Override
	public String getParams() {
		return "(label, options, defaultValues[, isRequired, fieldDescription])";
	}

	/* (non-Javadoc)
	 * @see com.dorrizo.sil.lang.AbstractRoutine#getReturnType()
	 */
	@Override
	public SILType<MutableString> getReturnType() {
		return TypeInst.STRING;
	}


	/**
	 * Builds a new map on each call, so no two descriptors share one. The method is protected, so
	 * a subclass can add or replace entries.
	 */
	protected Map<String,String> getRenderParams() {
		final Map<String,String> prms = new HashMap<String,String>();
		//preserve non suggestion style
		prms.put("autocomplete", "false");
		return prms;
	}	

}
