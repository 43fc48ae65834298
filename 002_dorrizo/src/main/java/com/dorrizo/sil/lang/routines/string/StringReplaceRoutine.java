/*
 * Script routine that replaces every literal occurrence of a target string in a source string,
 * using String.replace rather than regular expressions.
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

public class StringReplaceRoutine extends AbstractRoutine<MutableString> {

	private static SILType[] types = { TypeInst.STRING, TypeInst.STRING,
			TypeInst.STRING };

	public StringReplaceRoutine(String name) {
		super(name, types, false);
	}

	@Override
	protected SILValue<MutableString> executeRoutine(SILContext ctx,
			List<SILValue> params) {

		SILValue<MutableString> ret = SILValueFactory.string("");

		String source = params.get(0).toStringValue();
		String target = params.get(1).toStringValue();
		String replacement = params.get(2).toStringValue();

		// This check runs before the source null test, so a null target, or one equal to the
		// replacement, passes the source through untouched, null included.
		if (target == null || target.equals(replacement))
			return SILValueFactory.string(source);

		if (source == null) {
			return ret;
		} else {
			// A null replacement deletes matches, so ("a-b", "-", null) gives "ab". An empty
			// target inserts the replacement around every char, so ("ab", "", "x") gives "xaxbx".
			replacement = replacement != null ? replacement : "";

			if (!source.contains(target)) {
				return SILValueFactory.string(source);
			}

			return SILValueFactory.string(source.replace(target, replacement));
		}

	}

	@Override
	public String getParams() {
		return "(source, target, replacement)";
	}

	@Override
	public SILType<MutableString> getReturnType() {
		return TypeInst.STRING;
	}
}
