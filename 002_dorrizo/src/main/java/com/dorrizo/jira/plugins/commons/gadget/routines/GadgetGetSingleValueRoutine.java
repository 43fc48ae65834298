/*
 * Returns, as a SIL string, the single value that follows a label in a flat argument list, using
 * the lookup in GadgetRoutinesHelper.extractSingleValue.
 */
package com.dorrizo.jira.plugins.commons.gadget.routines;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GadgetGetSingleValueRoutine extends
		AbstractRoutine<MutableString> {

	private static final Log LOG = LogFactory.getLog(GadgetGetSingleValueRoutine.class);
	/**
	 * Both parameters are declared as strings, yet the helper reads the first one as an array.
	 */
	private static final SILType[] types = new SILType[] { TypeInst.STRING, TypeInst.STRING };

	public GadgetGetSingleValueRoutine(String name) {
		super(name, types, false);
	}

	@Override
	protected SILValue<MutableString> executeRoutine(SILContext ctx, List<SILValue> params) {
		String ret = GadgetRoutinesHelper.extractSingleValue(params);
		if (LOG.isDebugEnabled()) {
			LOG.debug( String.format("Single value is >>%s<<", ret) );
		}
		// The helper gives null when the label is absent or has nothing after it, and that becomes
		// an empty string value instead of an error.
		return ret != null ? SILValueFactory.string(ret) : SILValueFactory.string();
	}

	@Override
	public String getParams() {
		return "(argv, label)";
	}

	@Override
	public SILType<MutableString> getReturnType() {
		return TypeInst.STRING;
	}

}
