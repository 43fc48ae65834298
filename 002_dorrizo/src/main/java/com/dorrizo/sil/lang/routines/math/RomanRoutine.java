/*
 * Converts a single number parameter into a Roman numeral string. executeRoutine returns the
 * no-argument string value for a null parameter. It does the same, with a warning, when the value
 * truncated to int falls outside 1..3999. Otherwise romanNumber builds the numeral greedily from
 * the Numeral constants. Numeral must stay in ascending weight order, because romanNumber walks
 * values() from the last constant down.
 */
package com.dorrizo.sil.lang.routines.math;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Convert a number into roman format. Accepted values : 1 up to 3999.
 */
public class RomanRoutine extends AbstractRoutine<MutableString> {

	private static final SILType[] TYPES = {TypeInst.NUMBER};
	private static final SILType<MutableString> RET_TYPE = TypeInst.STRING;
	private static final int MAX_NUMBER = 3999;
	private static final Log LOG = LogFactory.getLog(RomanRoutine.class);

	public RomanRoutine(String name) {
		super(name, TYPES, false);
	}

	@Override
	public SILType<MutableString> getReturnType() {
		return RET_TYPE;
	}

	@Override
	public SILValue<MutableString> executeRoutine(SILContext ctx, List<SILValue> params) {

		SILValue val = params.get(0);

		if (val.isNull()) {
			return SILValueFactory.string();
		}

		// The cast truncates toward zero, so 3999.7 becomes 3999 and is accepted, while 0.5
		// becomes 0 and is rejected by the range check.
		int n = (int)val.toDoubleValue();

		if (n <= 0 || n > MAX_NUMBER) {
			LOG.warn(String.format("The parameter number >>%d<< for roman routine must be between 1 and 3999", n));
			return SILValueFactory.string();
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Transforming %d in roman format..", n));
		}
		return SILValueFactory.string(romanNumber(n));
	}

	@Override
	public String getParams() {
		return "(arabic number)";
	}

	/**
	 * Declaration order is ascending by weight, with the subtractive pairs such as IV and CM
	 * placed between their neighbours so the greedy loop can emit them. Each constant's name is
	 * the exact text appended to the result.
	 */
	private enum Numeral {
		I(1), IV(4), V(5), IX(9), X(10), XL(40), L(50), XC(90), C(100), CD(400), D(500), CM(900), M(1000);

		int weigth;

		Numeral(int weigth) {
			this.weigth = weigth;
		}
	}

	private static String romanNumber(int n) {

		// Repeats the caller's range check so that this helper throws a SILException for a bad
		// value instead of producing an empty numeral.
		if (n <= 0 || n > MAX_NUMBER) {
			String msg = String.format("%d must be between 1 and 3999", n);
			LOG.error(msg);
			throw new SILException(msg);
		}

		StringBuilder buf = new StringBuilder();
		Numeral[] values = Numeral.values();
		// Example: 1994 takes M (994 left), then CM (94), XC (4) and IV (0), giving MCMXCIV.
		for (int i = values.length - 1; i >= 0; i--) {
			while (n >= values[i].weigth) {
				buf.append(values[i]);
				n -= values[i].weigth;
			}
		}
		return buf.toString();
	}
}
