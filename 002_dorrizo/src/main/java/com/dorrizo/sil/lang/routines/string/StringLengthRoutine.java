/*
 * Script routine returning the size of its single argument as a number.
 */
package com.dorrizo.sil.lang.routines.string;

import com.dorrizo.common.util.MutableDouble;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

public class StringLengthRoutine extends AbstractRoutine<MutableDouble> {

	private static SILType[] types = { TypeInst.STRING };

	public StringLengthRoutine(String name) {
		super(name, types, false);
	}

	@Override
	protected SILValue<MutableDouble> executeRoutine(SILContext ctx,
			List<SILValue> params) {
		// The count comes from the value's own size(), not from String.length() of its converted
		// text, so how a value is measured depends on that method.
		return SILValueFactory.number(params.get(0).size());
	}

	@Override
	public String getParams() {
		return "(string)";
	}

	@Override
	public SILType<MutableDouble> getReturnType() {
		return TypeInst.NUMBER;
	}
}
