/*
 * Returns the year of a date argument by asking the date value for its "YEAR" index.
 */
package com.dorrizo.sil.lang.routines.date;

import com.dorrizo.common.util.MutableDouble;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.List;

public class YearRoutine extends AbstractRoutine<MutableDouble> {

	private static SILType[] types = { TypeInst.DATE };

	public YearRoutine(final String name) {
		super(name, types, false);
	}

	@Override
	public SILValue<MutableDouble> executeRoutine(final SILContext ctx, final List<SILValue> params) {
		final SILValue<?> date = params.get(0);
		// The result is whatever the value's getIndex lookup gives for the "YEAR" key. This
		// routine does no calendar work itself.
		return date.getIndex("YEAR");
	}

	@Override
	public String getParams() {
		return "(date)";
	}

	@Override
	public SILType<MutableDouble> getReturnType() {
		return TypeInst.NUMBER;
	}
}
