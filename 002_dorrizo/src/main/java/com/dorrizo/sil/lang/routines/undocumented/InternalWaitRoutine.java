/*
 * An undocumented script routine that blocks the calling thread for a given number of
 * milliseconds, then returns the no-argument factory string. It takes one number parameter.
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

// Sleeps for the given number of milliseconds.
public class InternalWaitRoutine extends AbstractRoutine<MutableString> {
	private static SILType[] types = { TypeInst.NUMBER };
	private static SILType<MutableString> returnType = TypeInst.STRING;

	public InternalWaitRoutine(String name) {
		super(name, types);
	}

	@Override
	public SILValue<MutableString> executeRoutine(SILContext context, List<SILValue> params) {
		// The double is cut toward zero by the cast, so 1500.9 sleeps 1500 ms. A NaN casts to 0.
		long time = (long) params.get(0).toDoubleValue();
		try {
			// Thread.sleep ends early if the thread is interrupted. The catch then sets the
			// interrupt flag again, so code further up can still see it.
			Thread.sleep(time);
		} catch (InterruptedException ignored) {
			// Keep the interrupt status for the caller
			Thread.currentThread().interrupt();
		}
		return SILValueFactory.string();
	}

	@Override
	public SILType<MutableString> getReturnType() {
		return returnType;
	}

	@Override
	public String getParams() {
		return "(nomillis)";
	}
}
