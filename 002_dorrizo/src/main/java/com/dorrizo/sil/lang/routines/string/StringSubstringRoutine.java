/*
 * A script routine that returns the part of its first argument between a start index and an
 * exclusive stop index. Both indexes are read as numbers and cut to fit the string before
 * String.substring is called. A null source string yields an empty string.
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StringSubstringRoutine extends AbstractRoutine<MutableString> {
	private static final Log LOG = LogFactory.getLog(StringSubstringRoutine.class);
	/**
	 * Three parameter slots: the source string, the start index and the stop index.
	 */
	private static SILType[] types = { TypeInst.STRING, TypeInst.STRING, TypeInst.STRING };

	public StringSubstringRoutine(String name) {
		super(name, types, false);
	}

	@Override
	protected SILValue<MutableString> executeRoutine(SILContext ctx, List<SILValue> params) {
		SILValue val = params.get(0);
		SILValue valStart = params.get(1);
		SILValue valStop = params.get(2);
		// A null start becomes -1 and is then raised to 0; a NaN start casts to 0 in Java.
		int start = valStart.isNull() ? -1 : (int) valStart.toDoubleValue();
		double dstop = valStop.isNull() ? -1 : valStop.toDoubleValue();
		// A NaN stop is mapped to -1, so the code below treats it like a missing stop and reads to
		// the end of the string.
		int stop = Double.isNaN(dstop) ? -1 : (int) dstop;

		String ret = "";
		String s = val.toStringValue();
		if (s != null) {
			if (start < 0)
				start = 0;
			// an empty source string is allowed, such as substr("", 1, 1)
			if (start > s.length() - 1)
				start = s.length() - 1;

			// stop is exclusive: a missing or out of range stop means up to the end of the string
			if (stop < 0 || stop > s.length())
				stop = s.length();

			if (LOG.isDebugEnabled())
				LOG.debug(String.format("Chopping string %s from %d to %d", s, start, stop));
			// Taking min and max lets the indexes come in either order: for "hello", start 3 and
			// stop 1 give substring(1, 3), which is "el". The outer max with 0 covers the empty
			// string, where start was pushed to -1 and stop to 0.
			ret = s.substring(Math.max(Math.min(start, stop), 0), Math.max(start, stop));
		}
		return SILValueFactory.string(ret);
	}

	@Override
	public String getParams() {
		return "(string, startIndex, stopIndex)";
	}

	@Override
	public SILType<MutableString> getReturnType() {
		return TypeInst.STRING;
	}
}
