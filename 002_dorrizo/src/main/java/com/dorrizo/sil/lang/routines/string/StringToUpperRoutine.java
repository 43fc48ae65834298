/*
 * A script routine that upper-cases its single string argument with the JVM default locale. It
 * returns the no-argument factory string when the string form is null.
 */
package com.dorrizo.sil.lang.routines.string;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

public class StringToUpperRoutine extends AbstractRoutine<MutableString> {
	private static SILType[] types = { TypeInst.STRING };

	public StringToUpperRoutine(String name) {
		super(name, types, false);
	}

	@Override
	protected SILValue<MutableString> executeRoutine(SILContext ctx, List<SILValue> params) {
		SILValue val = params.get(0);
		// Unlike the lower-case routine, there is no isNull() check first. Null handling rests
		// only on toStringValue() returning null.
		String s = val.toStringValue();
		if (s == null)
			return SILValueFactory.string();
		return SILValueFactory.string(s.toUpperCase());
	}

	@Override
	public String getParams() {
		return "(string)";
	}

	@Override
	public SILType<MutableString> getReturnType() {
		return TypeInst.STRING;
	}
}
