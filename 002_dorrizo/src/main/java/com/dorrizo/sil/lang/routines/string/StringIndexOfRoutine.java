/*
 * Script routine that returns, as a number, the position of the first occurrence of the second
 * string within the first, or -1 when it is absent.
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

public class StringIndexOfRoutine extends AbstractRoutine<MutableDouble> {

	private static SILType[] types = { TypeInst.STRING, TypeInst.STRING };

	public StringIndexOfRoutine(String name) {
		super(name, types, false);
	}

	@Override
	protected SILValue<MutableDouble> executeRoutine(SILContext ctx,
			List<SILValue> params) {
		SILValue val1 = params.get(0);
		SILValue val2 = params.get(1);

		String s1 = val1.toStringValue();
		String s2 = val2.toStringValue();

		// Null text on either side or an empty source gives -1. An empty substring in a non-empty
		// source gives 0, so ("abc", "") returns 0, while ("abc", "c") returns 2.
		if (s1 == null || s2 == null || s1.length() == 0)
			return SILValueFactory.number(-1.0);

		return SILValueFactory.number(s1.indexOf(s2));
	}

	@Override
	public String getParams() {
		return "(string, substring)";
	}

	@Override
	public SILType<MutableDouble> getReturnType() {
		return TypeInst.NUMBER;
	}
}
