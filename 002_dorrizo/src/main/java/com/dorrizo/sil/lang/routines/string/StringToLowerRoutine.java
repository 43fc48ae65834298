/*
 * A script routine that lower-cases its single string argument with the JVM default locale. A null
 * value, or one whose string form is null, yields the no-argument factory string instead of a
 * lowered copy.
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

public class StringToLowerRoutine extends AbstractRoutine<MutableString> {
	private static SILType[] types = { TypeInst.STRING };

	public StringToLowerRoutine(String name) {
		super(name, types, false);
	}

	@Override
	protected SILValue<MutableString> executeRoutine(SILContext ctx, List<SILValue> params) {
		SILValue val = params.get(0);
		// The null value is checked before any conversion is tried.
		if (val.isNull())
			return SILValueFactory.string();
		String s = val.toStringValue();
		if (s == null)
			return SILValueFactory.string();
		// String.toLowerCase() with no argument uses the default locale, so results can differ
		// between machines.
		return SILValueFactory.string(s.toLowerCase());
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
