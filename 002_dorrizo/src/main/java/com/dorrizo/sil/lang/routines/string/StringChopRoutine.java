/*
 * Script routine taking a string and a number. It passes the string through StringUtils.chop with
 * the truncated count when that count is positive, and otherwise returns the string unchanged.
 */
package com.dorrizo.sil.lang.routines.string;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

public class StringChopRoutine extends AbstractRoutine<MutableString> {

	private static SILType[] types = { TypeInst.STRING, TypeInst.NUMBER };

	public StringChopRoutine(String name) {
		super(name, types, false);
	}

	@Override
	protected SILValue<MutableString> executeRoutine(SILContext ctx,
			List<SILValue> params) {

		SILValue val = params.get(0);
		SILValue valChop = params.get(1);

		// A missing count becomes -1, which skips chopping. A fractional count is truncated, so
		// 2.9 becomes 2, and 0.5 becomes 0, which also leaves the string as is.
		int chopNo = (valChop == null || valChop.toStringValue() == null) ? -1
				: (int) valChop.toDoubleValue();

		// A null first argument yields this empty string.
		String ret = "";
		if (!val.isNull()) {
			String s = val.toStringValue();
			ret = chopNo > 0 ? StringUtils.chop(s, chopNo) : s;
		}

		return SILValueFactory.string(ret);
	}

	@Override
	public String getParams() {
		return "(string, length)";
	}

	@Override
	public SILType<MutableString> getReturnType() {
		return TypeInst.STRING;
	}
}
