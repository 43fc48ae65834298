/*
 * Implements a routine that sorts an array in ascending order, or in descending order when the
 * boolean at position 1 is true. check() requires position 0 to be array-like and returns the
 * types RoutineUtils derives. executeRoutine() converts a non-array argument to the array of its
 * own type and sorts its element list with ORDER or its reverse. It then wraps the list in a new
 * generic array object of the same type.
 */
package com.dorrizo.sil.lang.routines.arrays;

import com.dorrizo.common.util.MutableDouble;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.RoutineNotDefinedException;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.routines.RoutineUtils;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.type.obj.GenericArraySILObject;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sorts the array
 * 
 */
public class ArraySortRoutine extends
		AbstractRoutine<KeyableArraySILObject<? extends Comparable>> {

	private static final Log LOG = LogFactory.getLog(ArraySortRoutine.class);

	/**
	 * Position 0 is left open here and validated in check(); position 1 is the reverse flag.
	 */
	private static final SILType[] types = new SILType[] { null,
			TypeInst.BOOLEAN };

	/**
	 * The elements' own order, but an empty number (NaN) sorts after every number, as compareTo
	 * finds it equal to all of them.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static final Comparator<Comparable> ORDER = new Comparator<Comparable>() {
		public int compare(Comparable o1, Comparable o2) {
			// Only a pair of numbers where one side is NaN leaves the natural order; all other
			// pairs, including two ordinary numbers, use compareTo.
			if (o1 instanceof MutableDouble && o2 instanceof MutableDouble) {
				double d1 = ((MutableDouble) o1).getValue();
				double d2 = ((MutableDouble) o2).getValue();
				if (Double.isNaN(d1) || Double.isNaN(d2)) {
					// Double.compare ranks NaN above every double and equal to itself, so
					// compare(NaN, 3.0) is positive and NaN ends up last.
					return Double.compare(d1, d2);
				}
			}
			return o1.compareTo(o2);
		}
	};

	public ArraySortRoutine(final String name) {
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
	public SILValue<KeyableArraySILObject<? extends Comparable>> executeRoutine(
			SILContext context, List<SILValue> params) {
		SILValue<?> arrayValue = params.get(0);
		SILValue<KeyableArraySILObject<? extends Comparable>> array;
		if (!arrayValue.isArray()) {
			array = (SILValue<KeyableArraySILObject<? extends Comparable>>) arrayValue
					.to(context.getTypeInstances().arrayOf(arrayValue.getType()), false);
		} else {
			array = (SILValue<KeyableArraySILObject<? extends Comparable>>) arrayValue;
		}
		boolean reverse = params.get(1).toBoolValue();

		
		@SuppressWarnings({ "unchecked", "rawtypes" })
		List<? extends Comparable> list = array.getObject().getList();
		
		if (reverse) {
			// Reversing ORDER also reverses the NaN rule, so in descending order NaN values come
			// first.
			Collections.sort(list, Collections.reverseOrder(ORDER));
		} else {
			Collections.sort(list, ORDER);
		}
		
		// The sorted list is wrapped in a fresh generic array object built from the list alone,
		// under the array's type.
		return (SILValue<KeyableArraySILObject<? extends Comparable>>) SILValueFactory.ofType(array.getType(), new GenericArraySILObject(list));
	}

	@Override
	public SILType<KeyableArraySILObject<? extends Comparable>> getReturnType() {
		return null;
	}

	@Override
	public String getParams() {
		return "(array, reverse)";
	}
}
