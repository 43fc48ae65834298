/*
 * Returns the week number of a date argument by asking the date value for its "WEEK" index.
 */
package com.dorrizo.sil.lang.routines.date;

import com.dorrizo.common.util.MutableDouble;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.List;

public class WeekRoutine extends AbstractRoutine<MutableDouble> {

	private static SILType[] types = { TypeInst.DATE };

	public WeekRoutine(final String name) {
		super(name, types, false);
	}

	@Override
	public SILValue<MutableDouble> executeRoutine(final SILContext ctx, final List<SILValue> params) {
		final SILValue<?> date = params.get(0);
		// The result is whatever the value's getIndex lookup gives for the "WEEK" key. This
		// routine does no calendar arithmetic of its own.
		return date.getIndex("WEEK");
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
