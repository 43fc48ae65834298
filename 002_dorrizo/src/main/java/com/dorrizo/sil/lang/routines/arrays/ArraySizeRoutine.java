/*
 * Implements a routine that returns the element count of its argument as a number. A non-array
 * argument is first converted to the type with the same base type id and cardinality 1, and the
 * size of that converted value is what gets reported.
 */
package com.dorrizo.sil.lang.routines.arrays;

import com.dorrizo.common.util.MutableDouble;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ArraySizeRoutine extends AbstractRoutine<MutableDouble> {

	private static final Log LOG = LogFactory.getLog(ArraySizeRoutine.class);
	
	private static final SILType<MutableDouble> RET_TYPE = TypeInst.NUMBER;
	
	private static SILType[] types = new SILType[] { null };
	
	public ArraySizeRoutine(final String name) {
		super(name, types, false);
	}

	@Override
	public SILValue<MutableDouble> executeRoutine(SILContext ctx,
			List<SILValue> params) {
		SILValue param = params.get(0);
		if(!param.isArray()){
			param = param.to(ctx.getTypeInstances().getType(param.getType().getBaseTypeId(), 1));
		}
		// The int size is turned into a number value, so an empty array gives 0.
		return SILValueFactory.number(param.size());
	}

	@Override
	public String getParams() {
		return "(array)";
	}

	@Override
	public SILType<MutableDouble> getReturnType() {
		return RET_TYPE;
	}

}
