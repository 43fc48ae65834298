/*
 * Rounds a number half up, either to an integer or to the count of decimal places given by the
 * second parameter. A null number gives the no-argument number value. A null or near-zero digits
 * value rounds to a whole number. Otherwise the value is scaled by 10^digits, rounded by
 * roundHalfUp and scaled back.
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

public class RoundRoutine extends AbstractRoutine<MutableDouble> {

	public static final SILType[] TYPES = {TypeInst.NUMBER, TypeInst.NUMBER};

	public RoundRoutine(String name) {
		super(name, TYPES);
	}

	@Override
	protected SILValue<MutableDouble> executeRoutine(SILContext context, List<SILValue> params) {

		SILValue nr1 = params.get(0);

		if (nr1.isNull()) {
			return SILValueFactory.number();
		}

		double n1 = nr1.toDoubleValue();
		double digits;

		SILValue nr2 = params.get(1);

		// no digits given: round to an integer
		if (nr2.isNull()) {
			return SILValueFactory.number(roundHalfUp(n1));
		}

		// Digits within MutableDouble.EPSILON of zero count as zero, so the pow scaling and the
		// division are skipped.
		if (Math.abs(nr2.toDoubleValue()) < MutableDouble.EPSILON) {
			return SILValueFactory.number(roundHalfUp(n1));
		}
		// Example: 1.25 with digits 1 scales to 12.5, rounds to 13 and divides back to 1.3. A
		// negative digits value such as -1 rounds to tens.
		digits = Math.pow(10.0, nr2.toDoubleValue());

		return SILValueFactory.number(roundHalfUp(n1 * digits) / digits);
	}

	// Doubles at or beyond 2^52 in magnitude are already whole; NaN and infinities pass through.
	private static double roundHalfUp(double x) {
		if (Double.isNaN(x) || Math.abs(x) >= 0x1p52) {
			return x;
		}
		// Math.round breaks ties toward positive infinity, so 2.5 gives 3 and -2.5 gives -2. Its
		// long result widens back to double.
		return Math.round(x);
	}

	@Override
	public SILType<MutableDouble> getReturnType() {
		return TypeInst.NUMBER;
	}

	@Override
	public String getParams() {
		return "(number, digits)";
	}
}
