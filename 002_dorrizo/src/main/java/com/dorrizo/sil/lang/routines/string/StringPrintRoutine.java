/*
 * Script routine that writes its argument's text to standard output, followed by a line break, as
 * a side effect.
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

public class StringPrintRoutine extends AbstractRoutine<MutableString> {

	private static SILType[] types = { null };

	public StringPrintRoutine(String name) {
		super(name, types, false);
	}

	@Override
	protected SILValue<MutableString> executeRoutine(SILContext ctx, List<SILValue> params) {

		String str = params.get(0).toStringValue();
		// Null text is printed as the literal NIL. The routine returns the factory's no-argument
		// string value, not the printed text.
		System.out.println(str != null ? str : "NIL");
		return SILValueFactory.string();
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
