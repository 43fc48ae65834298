/*
 * Declares a single-value input field on the gadget screen. executeRoutine reads the label and the
 * default value, plus an optional required flag and description. It wraps them in a
 * GadgetFieldDescriptor of the input type given at construction and passes that to
 * ScreenBuilder.addField. The script gets back an empty string; the routine's effect is the
 * registered field.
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

public class GadgetInputRoutine extends AbstractRoutine<MutableString> {

	private static final Log LOG = LogFactory.getLog(GadgetInputRoutine.class);
	/**
	 * Two accepted signatures: label and default, or those two plus a required flag and a
	 * description.
	 */
	private static final SILType[][] types = new SILType[][] {
			new SILType[] {TypeInst.STRING,TypeInst.STRING},
			new SILType[] {TypeInst.STRING,TypeInst.STRING,TypeInst.BOOLEAN,TypeInst.STRING}
	};

	/**
	 * Input type fixed by whoever constructs the routine, so the same code can register different
	 * field kinds.
	 */
	private GadgetInputType type;

	public GadgetInputRoutine(String name, GadgetInputType type) {
		super(name, types);
		this.type = type;
	}

	/* (non-Javadoc)
	 * @see com.dorrizo.sil.lang.AbstractRoutine#executeRoutine(com.dorrizo.sil.lang.SILContext, java.util.List)
	 */
	@Override
	protected SILValue<MutableString> executeRoutine(SILContext ctx, List<SILValue> params) {
		String sLabel = params.get(0).toStringValue();
		// When StringUtils.trim yields null, execution stops with LABEL_PARAMETER_REQUIRED before
		// anything is added to the screen.
		if ( StringUtils.trim(sLabel) == null ) {
			LOG.error("Label parameter is missing ... getting out");
			throw new RunGadgetSilScriptException(RunGadgetSilScriptException.Motivation.LABEL_PARAMETER_REQUIRED, "Label parameter is required");
		}
		final String sDefaultValue = params.get(1).toStringValue();
		boolean isRequired = false;
		String description = null ;
		// Size 4 selects the longer signature; with only two arguments the field stays optional
		// and has no description.
		if(params.size() == 4) {
			isRequired  = params.get(2).toBoolValue();
			description = params.get(3).toStringValue();
		}
		ScreenBuilder.addField(new GadgetFieldDescriptor( sLabel, this.type,  new SingleInputDescriptor( sDefaultValue ), isRequired, description));
		return SILValueFactory.string();		
	}

	/* (non-Javadoc)
	 * @see com.dorrizo.sil.lang.AbstractRoutine#getParams()
	 */
	@Override
	public String getParams() {
		return "(label, defaultValue[, isRequired, fieldDescription])";
	}

	/* (non-Javadoc)
	 * @see com.dorrizo.sil.lang.AbstractRoutine#getReturnType()
	 */
	@Override
	public SILType<MutableString> getReturnType() {
		return TypeInst.STRING;
	}

}
