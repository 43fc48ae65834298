/*
 * An undocumented, parameterless script routine that writes the Java call stack at that point to
 * the log and returns the no-argument factory string.
 */
package com.dorrizo.sil.lang.routines.undocumented;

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

// DEBUG only routine.
// Logs the current Java stack trace, to debug Java calls which are deep within an application.
public class StackTraceRoutine extends AbstractRoutine<MutableString> {
	private static final Log LOG = LogFactory.getLog(StackTraceRoutine.class);

	private static SILType[] types = {};
	private static SILType<MutableString> returnType = TypeInst.STRING;

	public StackTraceRoutine(String name) {
		super(name, types);
	}

	@Override
	public SILValue<MutableString> executeRoutine(SILContext context, List<SILValue> params) {
		// The exception is never thrown. It only captures the stack at the point where it is
		// created, which is this method.
		Exception e = new Exception();
		// Logging at error level makes the trace show up even when debug logging is off.
		LOG.error("Stack trace routine generated:", e);
		return SILValueFactory.string();
	}

	@Override
	public SILType<MutableString> getReturnType() {
		return returnType;
	}

	@Override
	public String getParams() {
		return "()";
	}
}
