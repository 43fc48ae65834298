/*
 * Maps a number to its sign through Math.signum, returning the no-argument number value when the
 * single parameter is null.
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

public class SignRoutine extends AbstractRoutine<MutableDouble> {

	private static final SILType[] types = { TypeInst.NUMBER };

	public SignRoutine(String name) {
		super(name, types, false);
	}

	@Override
	public SILType<MutableDouble> getReturnType() {
		return TypeInst.NUMBER;
	}

	@Override
	public SILValue<MutableDouble> executeRoutine(SILContext ctx, List<SILValue> params) {

		SILValue val = params.get(0);

		if (val.isNull()) {
			return SILValueFactory.number();
		}

		double nr = val.toDoubleValue();

        // Math.signum gives -1.0, 0.0 or 1.0 for ordinary values, keeps the sign of a zero and
        // passes NaN through. For example, 7.2 gives 1.0 and -0.0 gives -0.0.
        return SILValueFactory.number(Math.signum(nr));
	}

	@Override
	public String getParams() {
		return "(number)";
	}
}
