/*
 * Declares a multi-line text field on the gadget screen. executeRoutine reads a label and default
 * text, then optionally a row count, and after that optionally a required flag and a description.
 * The row count goes into a render-parameter map under TEXTAREA_HEIGHT_PRM. A
 * SingleInputDescriptor holding that map is registered as a TEXT_AREA field through
 * ScreenBuilder.addField. The routine returns an empty string.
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * textarea(label, defaultValue[, rows[, isRequired, fieldDescription]])
 *
 */
public class GadgetTextareaRoutine extends AbstractRoutine<MutableString> {

	private static final Log LOG = LogFactory.getLog(GadgetTextareaRoutine.class);
    /**
     * Render-parameter key under which the row count reaches the descriptor.
     */
    public static final String TEXTAREA_HEIGHT_PRM = "textarea.height";
    /**
     * Height used when the script gives no row count. It is stored as text because the render
     * parameters are a string map.
     */
    public static final String TEXTAREA_DEFAULT_HEIGHT_PRM = "2";
	
	// INPUTS: (String label, String defaultValue)
	// (String label, String defaultValue, Number rows)
	// (String label, String defaultValue, Number rows, Boolean required, String description)
	private static final SILType[][] types = new SILType[][] {
			new SILType[] {TypeInst.STRING,TypeInst.STRING},
			new SILType[] {TypeInst.STRING,TypeInst.STRING,TypeInst.NUMBER},
			new SILType[] {TypeInst.STRING,TypeInst.STRING,TypeInst.NUMBER,TypeInst.BOOLEAN,TypeInst.STRING}
	};

	public GadgetTextareaRoutine(String name) {
		super(name, types, false);
	}

	@Override
	protected SILValue<MutableString> executeRoutine(SILContext ctx,
			List<SILValue> params) {
		final String sLabel = params.get(0).toStringValue();
		// When StringUtils.trim yields null, the script stops with LABEL_PARAMETER_REQUIRED and no
		// field is added.
		if ( StringUtils.trim(sLabel) == null ) {
			throw new RunGadgetSilScriptException(RunGadgetSilScriptException.Motivation.LABEL_PARAMETER_REQUIRED, "Label parameter is required");
		}		
		final String sDefaultValue = params.get(1).toStringValue();
		boolean isRequired = false;
		String description = null ;
		// The accepted forms take two, three or five arguments, so a required flag and a
		// description only come after a row count.
		if(params.size() == 5) {
			isRequired  = params.get(3).toBoolValue();
			description = params.get(4).toStringValue();
		}
        final Map<String,String> renderParams = new HashMap<String,String>();
        // rows are passed on as text; without them the height defaults to '2'
        if( params.size() >= 3 ) {
            // The number passes through toStringValue, so the map holds its text form rather than
            // a numeric value.
            renderParams.put(TEXTAREA_HEIGHT_PRM, params.get(2).toStringValue() );
        }
        else {
            renderParams.put(TEXTAREA_HEIGHT_PRM, TEXTAREA_DEFAULT_HEIGHT_PRM );
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Adding textarea, label:" + sLabel);
        }

        // The map is created per call, so each text area keeps its own height.
        ScreenBuilder.addField(new GadgetFieldDescriptor( sLabel, 
				GadgetInputType.TEXT_AREA, 
				new SingleInputDescriptor( sDefaultValue, renderParams ), 
				isRequired, description));
				
		return SILValueFactory.string();
	}

	@Override
	public String getParams() {
		return "(label, defaultValue[, rows[, isRequired, fieldDescription]])";
	}

	@Override
	public SILType<MutableString> getReturnType() {
		return TypeInst.STRING;
	}

}
