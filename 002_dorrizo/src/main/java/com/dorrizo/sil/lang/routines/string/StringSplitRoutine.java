/*
 * Script routine that splits the first string around matches of a regular expression given as the
 * second, and returns the pieces as a string array.
 */
package com.dorrizo.sil.lang.routines.string;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

public class StringSplitRoutine extends AbstractRoutine<KeyableArraySILObject<MutableString>> {

	private static final SILType[] types = {TypeInst.STRING, TypeInst.STRING};

	public StringSplitRoutine(String name) {
		super(name, types, false);
	}

	@Override
	protected SILValue<KeyableArraySILObject<MutableString>> executeRoutine(SILContext context,
			List<SILValue> params) {

		String stringValue = params.get(0).toStringValue();
		String regex = params.get(1).toStringValue();

		// Null or empty input returns an empty array instead of the one-element [""] that "".split
		// would give. String.split also drops trailing empty pieces, so ("a,b,,", ",") yields
		// ["a", "b"].
		if (stringValue == null || regex == null || stringValue.length() == 0)
			return SILValueFactory.stringArray();

		return SILValueFactory.stringArray(stringValue.split(regex));
	}

	@Override
	public String getParams() {
		return "(string, regex)";
	}

	@Override
	public SILType<KeyableArraySILObject<MutableString>> getReturnType() {
		return TypeInst.STRING_ARR;
	}

}
