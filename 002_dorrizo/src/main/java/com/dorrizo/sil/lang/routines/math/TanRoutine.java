/*
 * Computes the tangent of a number in radians with Math.tan, mapping a null parameter to the
 * no-argument number value.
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

public class TanRoutine extends AbstractRoutine<MutableDouble> {

	private static final SILType[] types = { TypeInst.NUMBER };

	public TanRoutine(String name) {
		super(name, types, false);
	}

	@Override
	public SILType<MutableDouble> getReturnType() {
		return TypeInst.NUMBER;
	}

	@Override
	protected SILValue<MutableDouble> executeRoutine(SILContext ctx, List<SILValue> params) {

		SILValue val = params.get(0);

        // Because PI/2 is not exact in a double, inputs near odd multiples of it give very large
        // finite values rather than infinity. NaN or infinite input gives NaN.
        return val.isNull() ?
                SILValueFactory.number() :
                SILValueFactory.number(Math.tan(val.toDoubleValue()));
	}

	@Override
	public String getParams() {
		return "(number)";
	}
}
