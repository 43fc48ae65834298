/*
 * Tells whether the value following a label in a flat argument list is exactly the text "checked",
 * using the shared single-value lookup in GadgetRoutinesHelper.
 */
package com.dorrizo.jira.plugins.commons.gadget.routines;

import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

public class GadgetIsCheckedRoutine extends AbstractRoutine<MutableBoolean> {

	private static final SILType[] types = new SILType[] { TypeInst.STRING, TypeInst.STRING };
	
	public GadgetIsCheckedRoutine(String name) {
		super(name, types, false);
	}	

	@Override
	protected SILValue<MutableBoolean> executeRoutine(SILContext ctx,
			List<SILValue> params) {
		final String result = GadgetRoutinesHelper.extractSingleValue(params);
		// The comparison is case-sensitive, and any other value gives false. A missing label or
		// value gives SILValueFactory.bool() instead.
		return result != null ? SILValueFactory.bool( result.equals("checked")) : SILValueFactory.bool();
	}

	@Override
	public SILType<MutableBoolean> getReturnType() {
		return TypeInst.BOOLEAN;
	}

	@Override
	public String getParams() {
		return "(argv, label)";
	}

}
