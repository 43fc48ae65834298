/*
 * Script routine that reports whether the first string begins with the second, returning false if
 * either text is null.
 */
package com.dorrizo.sil.lang.routines.string;

import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

public class StringStartsWithRoutine extends AbstractRoutine<MutableBoolean> {

	private static SILType[] types = { TypeInst.STRING, TypeInst.STRING };

	public StringStartsWithRoutine(String name) {
		super(name, types, false);
	}

	@Override
	protected SILValue<MutableBoolean> executeRoutine(SILContext ctx,
			List<SILValue> params) {

		SILValue val1 = params.get(0);
		SILValue val2 = params.get(1);

		String s1 = val1.toStringValue();
		String s2 = val2.toStringValue();

		// An empty source is rejected before String.startsWith, so ("", "") gives false. A
		// non-empty source with an empty prefix gives true, as do ("abc", "") and ("abc", "ab").
		if (s1 == null || s2 == null || s1.length() == 0)
			return SILValueFactory.bool(false);

		return SILValueFactory.bool(s1.startsWith(s2));
	}

	@Override
	public String getParams() {
		return "(string, prefix)";
	}

	@Override
	public SILType<MutableBoolean> getReturnType() {
		return TypeInst.BOOLEAN;
	}
}
