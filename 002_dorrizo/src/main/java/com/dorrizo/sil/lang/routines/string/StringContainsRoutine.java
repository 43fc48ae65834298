/*
 * Script routine that reports whether the first string contains the second as a literal substring,
 * returning false when either text is null.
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

public class StringContainsRoutine extends AbstractRoutine<MutableBoolean> {

	private static SILType[] types = { TypeInst.STRING, TypeInst.STRING };

	public StringContainsRoutine(String name) {
		super(name, types, false);
	}

	@Override
	protected SILValue<MutableBoolean> executeRoutine(SILContext ctx,
			List<SILValue> params) {
		SILValue val1 = params.get(0);
		SILValue val2 = params.get(1);

		String s1 = val1.toStringValue();
		String s2 = val2.toStringValue();

		// An empty container is rejected before String.contains, so ("", "") gives false even
		// though "".contains("") would be true. A non-empty container with an empty containee
		// gives true.
		if (s1 == null || s2 == null || s1.length() == 0)
			return SILValueFactory.bool(false);

		return SILValueFactory.bool(s1.contains(s2));
	}

	@Override
	public String getParams() {
		return "(container, containee)";
	}

	@Override
	public SILType<MutableBoolean> getReturnType() {
		return TypeInst.BOOLEAN;
	}
}
