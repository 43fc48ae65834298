/*
 * Implements a routine that joins two arrays into one. check() passes both positions to
 * RoutineUtils.checkTwoArrayParameters. executeRoutine() turns non-array arguments into arrays and
 * joins them with the value's plus operation.
 */
package com.dorrizo.sil.lang.routines.arrays;

import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.RoutineNotDefinedException;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.routines.RoutineUtils;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Returns the concatenation of the two arrays
 * 
 */
public class ArraysConcatRoutine extends
		AbstractRoutine<KeyableArraySILObject<Object>> {

	private static final Log LOG = LogFactory.getLog(ArraysConcatRoutine.class);

	private static SILType[] types = new SILType[] { null, null };

	public ArraysConcatRoutine(final String name) {
		super(name, types, false);
	}

	@Override
	public Set<SILType> check(SILContext context,
			List<Set<SILType>> plist) throws RoutineNotDefinedException {
		super.check(context, plist);

		return RoutineUtils.checkTwoArrayParameters(plist, context.getTypeInstances(), true);
	}

	@SuppressWarnings("unchecked")
	@Override
	public SILValue<KeyableArraySILObject<Object>> executeRoutine(SILContext ctx,
			List<SILValue> params) {
		SILValue array1 = params.get(0);
		SILValue array2 = params.get(1);
		
		if(!array1.isArray()){
			// The first argument is converted before the second because its resulting array type
			// is the target for the second.
			array1 = array1.to(ctx.getTypeInstances().arrayOf(array1.getType()), false);
		}
		if(!array2.isArray()){
			// A non-array second argument becomes the first argument's array type, so both
			// operands share one type before plus is called.
			array2 = array2.to(array1.getType(), false);
		}
		
		return (SILValue<KeyableArraySILObject<Object>>) array1.plus(array2);
	}

	@Override
	public String getParams() {
		return "(array1, array2)";
	}

	@Override
	public SILType<KeyableArraySILObject<Object>> getReturnType() {
		return null;
	}

}
