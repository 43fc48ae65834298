/*
 * Implements a routine that merges two arrays into one that holds each distinct element once.
 * check() hands type validation of both positions to RoutineUtils.checkTwoArrayParameters.
 * executeRoutine() converts the second argument to the first one's type and pools both element
 * lists in a HashSet. It returns them as a new array of the first argument's type.
 */
package com.dorrizo.sil.lang.routines.arrays;

import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.RoutineNotDefinedException;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.routines.RoutineUtils;
import com.dorrizo.sil.lang.type.obj.GenericArraySILObject;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Returns an array that contains all unique elements of the two input arrays
 * 
 */
public class ArrayUnionRoutine extends
		AbstractRoutine<KeyableArraySILObject<Object>> {

	private static final Log LOG = LogFactory.getLog(ArrayUnionRoutine.class);

	private static final SILType[] types = new SILType[] { null, null };

	public ArrayUnionRoutine(final String name) {
		super(name, types);
	}

	@Override
	public Set<SILType> check(SILContext context,
			List<Set<SILType>> plist) throws RoutineNotDefinedException {
		super.check(context, plist);
		return RoutineUtils.checkTwoArrayParameters(plist,
				context.getTypeInstances());
	}

	@Override
	protected SILValue<KeyableArraySILObject<Object>> executeRoutine(SILContext context, List<SILValue> params) {
		SILValue<KeyableArraySILObject<Object>> sv1 = params.get(0);
		// Converting to the first array's type puts both element lists in one type, and the result
		// takes that type.
		SILValue<KeyableArraySILObject<Object>> sv2 = params.get(1).to(sv1.getType());
		
		Set<Object> set = new HashSet<Object>();
		set.addAll(sv1.getObject().getList());
		set.addAll(sv2.getObject().getList());
		
		// The order follows the HashSet, not the inputs; [1, 2] and [2, 3] give the three elements
		// 1, 2 and 3 in no fixed order.
		List<Object> list = new ArrayList<Object>(set);
		
		return SILValueFactory.ofType(sv1.getType(), new GenericArraySILObject<Object>(list));
	}

	@Override
	public SILType<KeyableArraySILObject<Object>> getReturnType() {
		return null;
	}

	@Override
	public String getParams() {
		return "(array1, array2)";
	}

}
