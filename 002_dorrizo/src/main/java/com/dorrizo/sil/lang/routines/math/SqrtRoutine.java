/*
 * Returns the square root of a number via Math.sqrt, mapping a null parameter to the no-argument
 * number value.
 */
package com.dorrizo.sil.lang.routines.math;

import com.dorrizo.common.util.MutableDouble;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

public class SqrtRoutine extends AbstractRoutine<MutableDouble> {

	private static final SILType[] types = { TypeInst.NUMBER };

	public SqrtRoutine(String name) {
		super(name, types, false);
	}

	@Override
	public SILType<MutableDouble> getReturnType() {
		return TypeInst.NUMBER;
	}

	@Override
	public SILValue<MutableDouble> executeRoutine(SILContext ctx, List<SILValue> params) {

		SILValue val = params.get(0);

        // Negative input yields NaN rather than an exception, so -4 gives a NaN number value. 9
        // gives 3.0, and positive infinity stays infinite.
        return val.isNull() ?
                SILValueFactory.number() :
                SILValueFactory.number(Math.sqrt(val.toDoubleValue()));
	}

	@Override
	public String getParams() {
		return "(number)";
	}
}
