/*
 * Declares a select field on the gadget screen from which the user picks one of several options.
 * executeRoutine reads the label, the options, a single default and optionally a required flag and
 * description. It builds a MultiValueSingleSelectDescriptor with the render parameters from
 * getRenderParams and registers it through ScreenBuilder.addField under the field kind given at
 * construction. The script gets back an empty string.
 */
package com.dorrizo.jira.plugins.commons.gadget.routines;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.jira.plugins.commons.gadget.fields.GadgetFieldDescriptor;
import com.dorrizo.jira.plugins.commons.gadget.fields.GadgetInputType;
import com.dorrizo.jira.plugins.commons.gadget.fields.MultiValueSingleSelectDescriptor;
import com.dorrizo.jira.plugins.commons.gadget.fields.ScreenBuilder;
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

public class GadgetMultiOptionsSingleSelectRoutine extends AbstractRoutine<MutableString> {

	private static final Log LOG = LogFactory.getLog(GadgetMultiOptionsSingleSelectRoutine.class);
	
	// INPUTS: (String label, String options, String default)
	// (String label, String options, String default, Boolean required, String description)
	private static final SILType[][] types = new SILType[][] {
            new SILType[] { TypeInst.STRING, TypeInst.STRING, TypeInst.STRING },
            new SILType[] { TypeInst.STRING, TypeInst.STRING, TypeInst.STRING, TypeInst.BOOLEAN, TypeInst.STRING }
	};

	/**
	 * Field kind fixed per routine instance and set on every descriptor it registers.
	 */
	private GadgetInputType type;

	public GadgetMultiOptionsSingleSelectRoutine(String name, GadgetInputType reportingInputType) {
		super(name, types);
		this.type = reportingInputType;
	}	

	@Override
	protected SILValue<MutableString> executeRoutine(SILContext ctx, List<SILValue> params) {
		String sLabel = params.get(0).toStringValue();
		SILValue<?> optionsSil = params.get(1);
		// The options argument is turned into a list of strings, one per option offered.
		List<String> options = optionsSil.toStringArray();
		// Only one default value, unlike the multi-select routine, which takes an array of
		// defaults.
		String sDefaultValue = params.get(2).toStringValue();
		boolean isRequired = false;
		String description = null ;
		// Size 5 means the long signature; otherwise the field is not required and has no
		// description.
		if(params.size() == 5) {
			isRequired  = params.get(3).toBoolValue();
			description = params.get(4).toStringValue();
		}
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("Adding multi-options select, label : " + sLabel );
		}
		ScreenBuilder.addField(new GadgetFieldDescriptor( sLabel, this.type,  
                 new MultiValueSingleSelectDescriptor( sDefaultValue, options, getRenderParams()), isRequired, description));
		return SILValueFactory.string();
	}

	/* (non-Javadoc)
	 * @see com.dorrizo.sil.lang.AbstractRoutine#getParams()
	 */
	@Override
	public String getParams() {
		return "(label, options, defaultValue[, isRequired, fieldDescription])";
	}

	/* (non-Javadoc)
	 * @see com.dorrizo.sil.lang.AbstractRoutine#getReturnType()
	 */
	@Override
	public SILType<MutableString> getReturnType() {
		return TypeInst.STRING;
	}

	/**
	 * Builds a new map per call, so each descriptor gets its own. The method is protected, so a
	 * subclass can change the render parameters.
	 */
	protected Map<String,String> getRenderParams() {
		final Map<String,String> prms = new HashMap<String,String>();
		//preserve non suggestion style
		prms.put("autocomplete", "false");
		return prms;
	}	

}
