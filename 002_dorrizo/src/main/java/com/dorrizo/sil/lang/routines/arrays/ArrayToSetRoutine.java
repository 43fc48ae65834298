/*
 * Implements a routine that removes duplicate elements from an array. check() requires position 0
 * to be array-like. executeRoutine() converts a non-array argument to the array of its own type
 * and collapses the element list through a HashSet. It then writes the distinct elements back into
 * that same list before wrapping it.
 */
package com.dorrizo.sil.lang.routines.arrays;

import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.RoutineNotDefinedException;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.routines.RoutineUtils;
import com.dorrizo.sil.lang.type.obj.GenericArraySILObject;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Removes duplicate values
 * 
 */
public class ArrayToSetRoutine extends
		AbstractRoutine<KeyableArraySILObject<Object>> {

	private static final Log LOG = LogFactory.getLog(ArrayToSetRoutine.class);

	private static final SILType[] types = new SILType[] { null };

	public ArrayToSetRoutine(final String name) {
		super(name, types);
	}

	@Override
	public Set<SILType> check(SILContext context,
			List<Set<SILType>> plist) throws RoutineNotDefinedException {
		super.check(context, plist);
		Set<SILType> possibleTypesForArrValue = plist.get(0);
		Set<SILType> retTypes = RoutineUtils.checkArrayParameter(
				possibleTypesForArrValue, context.getTypeInstances());
		if (retTypes == null || retTypes.isEmpty()) {
			String msg = String.format(
					"Expected array on position 0, but got %s",
					possibleTypesForArrValue);
			LOG.error(msg);
			throw new SILException(msg);
		}
		return retTypes;
	}

	@Override
	public SILValue<KeyableArraySILObject<Object>> executeRoutine(
			SILContext context, List<SILValue> params) {
		SILValue<?> arrayValue = params.get(0);
		SILValue<KeyableArraySILObject<Object>> array;
		if (!arrayValue.isArray()) {
			array = (SILValue<KeyableArraySILObject<Object>>) arrayValue
					.to(context.getTypeInstances().arrayOf(arrayValue.getType()), false);
		} else {
			array = (SILValue<KeyableArraySILObject<Object>>) arrayValue;
		}

		List<Object> list = array.getObject().getList();
		
		// Duplicates are decided by the elements' equals and hashCode, so elements that are equal
		// keep just one copy.
		Set<Object> set = new HashSet<Object>(list);
		
		// The list is cleared and refilled from the set, so the result follows the set's iteration
		// order rather than the input order; for example [3, 1, 3] yields two elements whose order
		// is not fixed.
		list.clear();
		list.addAll(set);
		
		// The new array object is built from the list alone and keeps the input's type.
		return SILValueFactory.ofType(array.getType(), new GenericArraySILObject<Object>(list));
	}

	@Override
	public SILType<KeyableArraySILObject<Object>> getReturnType() {
		return null;
	}

	@Override
	public String getParams() {
		return "(array)";
	}
}
