/*
 * Truncates a number toward zero to a given count of decimal places. A null number gives the
 * no-argument number value, and a null digits parameter means zero places. NaN and infinities pass
 * through unchanged. Any other value is cut with BigDecimal and converted back to double.
 */
package com.dorrizo.sil.lang.routines.math;

import com.dorrizo.common.util.MutableDouble;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.math.BigDecimal;
import java.util.List;

public class TruncRoutine extends AbstractRoutine<MutableDouble> {

	private static final SILType[] types = { TypeInst.NUMBER, TypeInst.NUMBER };

	public TruncRoutine(String name) {
		super(name, types, false);
	}

	@Override
	public SILType<MutableDouble> getReturnType() {
		return TypeInst.NUMBER;
	}

	@Override
	public SILValue<MutableDouble> executeRoutine(SILContext ctx, List<SILValue> params) {

		SILValue nr1 = params.get(0);
		SILValue nr2 = params.get(1);

		if (nr1.isNull()) {
			return SILValueFactory.number();
		}

		if (nr2.isNull()) {
			nr2 = SILValueFactory.number(0);
		}

		double n1 = nr1.toDoubleValue();
		double n2 = nr2.toDoubleValue();
		// The cast drops any fraction of the digits parameter, so 2.9 means two places. A negative
		// count truncates to the left of the decimal point.
		int digit = (int) n2;
		// BigDecimal cannot represent NaN or infinity, so these values return here before valueOf
		// would throw.
		if (Double.isNaN(n1) || Double.isInfinite(n1)) {
			return SILValueFactory.number(n1);
		}
		// BigDecimal.valueOf works from the shortest decimal string of the double, so 2.675 stays
		// 2.675 rather than its longer binary expansion.
		BigDecimal bd = BigDecimal.valueOf(n1);
		// ROUND_DOWN moves toward zero. With 2 digits, 3.789 gives 3.78 and -3.789 gives -3.78;
		// with -2 digits, 1234.5 gives 1200.
		bd = bd.setScale(digit, BigDecimal.ROUND_DOWN);
		return SILValueFactory.number(bd.doubleValue());
	}

	@Override
	public String getParams() {
		return "(number, digits)";
	}
}
