/*
 * Sorts an array of struct values by one named field and returns them as a new array of the same
 * type. check demands an array as the first argument. At run time the field name is trimmed and
 * checked against the struct type taken from the array's inner type. The element list is then
 * copied, and the copy is sorted by applying ArraySortRoutine.ORDER to that field's value in each
 * element.
 */
package com.dorrizo.sil.lang.routines.arrays;

import com.dorrizo.common.util.StringUtils;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.ArraySILType;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.RoutineNotDefinedException;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.StructSILType;
import com.dorrizo.sil.lang.routines.RoutineUtils;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StructArraySortRoutine extends AbstractRoutine<KeyableArraySILObject<List<? extends Comparable>>> {

	public static final Log LOG = LogFactory.getLog(StructArraySortRoutine.class);

	/**
	 * Parameter types in call order: the array, whose type is checked in check, then the field
	 * name as a string.
	 */
	public static final SILType[] TYPES = new SILType[] { null, TypeInst.STRING };

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public StructArraySortRoutine(String name) {
		super(name, TYPES);
	}

	@Override
	public Set<SILType> check(SILContext context, List<Set<SILType>> plist) throws RoutineNotDefinedException {
		super.check(context, plist);
		Set<SILType> possibleTypesForArrValue = plist.get(0);
		Set<SILType> retTypes = RoutineUtils.checkArrayParameter(possibleTypesForArrValue, context.getTypeInstances());

		if ((retTypes == null) || retTypes.isEmpty()) {
			String msg = String.format("Expected array on position 0, but got %s", possibleTypesForArrValue);
			LOG.error(msg);
			throw new SILException(msg);
		}

		return retTypes;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected SILValue<KeyableArraySILObject<List<? extends Comparable>>> executeRoutine(final SILContext context, final List<SILValue> params) {
		SILValue< ? > arr = params.get(0);

		// A null array is returned as a value built from its type alone, before the field name is
		// read, so the name is not checked in that case.
		if (arr.isNull()) {
			LOG.debug("Array is null, skipping sort ...");
			return (SILValue<KeyableArraySILObject<List<? extends Comparable>>>) SILValueFactory.ofType(arr.getType());
		}

		// The name goes through StringUtils.trim before matching; a null result stops the call
		// with a SILException.
		String fieldName = StringUtils.trim(params.get(1).toStringValue());

		if (fieldName == null) {
			String msg = "Cannot sort without a field name!";
			LOG.error(msg);
			throw new SILException(msg);
		}

		SILValue<KeyableArraySILObject<List<? extends Comparable>>> array = getArray(context, arr);

		final StructSILType<List<? extends Comparable>> structType = getStructType(array);
		// The name must be one of the struct's field names; otherwise the call fails with a
		// SILException naming both the field and the struct.
		if (!structType.getFieldNames().contains(fieldName)) {
			String msg = String.format("No such field (%s) for struct (%s)", fieldName, structType.getName());
			LOG.error(msg);
			throw new SILException(msg);
		}

		// Final copy of the name for the anonymous comparator to capture.
		final String fn = fieldName;

		// Sorting a copy leaves the argument's own list in its original order.
		List<List<? extends Comparable>> val = new ArrayList<List<? extends Comparable>>(array.getObject().getList());

		// Each element is a List of field values read through getFieldValue; Collections.sort is
		// stable, so elements with equal field values keep their input order.
		Collections.sort(val, new Comparator<List<? extends Comparable>>() {
			@SuppressWarnings("unchecked")
			public int compare(List<? extends Comparable> o1, List<? extends Comparable> o2) {
				return ArraySortRoutine.ORDER.compare((Comparable) structType.getFieldValue(fn, o1), (Comparable) structType.getFieldValue(fn, o2));
			}
		});

		// Only the sorted values reach the factory, so no key mapping is passed to the result.
		return SILValueFactory.ofType((ArraySILType<KeyableArraySILObject<Object>, Object>) (ArraySILType) array.getType(), (List) val);
	}

	/**
	 * Casts the array's inner type to StructSILType, so an array whose elements are not structs
	 * fails here with a ClassCastException.
	 */
	private StructSILType getStructType(SILValue<KeyableArraySILObject<List<? extends Comparable>>> array) {
		ArraySILType<KeyableArraySILObject<List<? extends Comparable>>, List<? extends Comparable>> arrType = (ArraySILType<KeyableArraySILObject<List<? extends Comparable>>, List<? extends Comparable>>) array.getType();
		return (StructSILType) arrType.getInnerType();
	}

	@Override
	public SILType<KeyableArraySILObject<List<? extends Comparable>>> getReturnType() {
		return null;
	}

	@Override
	public String getParams() {
		return "(structArray, field)";
	}

	@SuppressWarnings("unchecked")
	private SILValue<KeyableArraySILObject<List<? extends Comparable>>> getArray(SILContext context, SILValue<?> arrayValue) {
		if (!arrayValue.isArray()) {
			return (SILValue<KeyableArraySILObject<List<? extends Comparable>>>) arrayValue.to(context.getTypeInstances().arrayOf(arrayValue.getType()), false);
		} else {
			return (SILValue<KeyableArraySILObject<List<? extends Comparable>>>) arrayValue;
		}
	}

}
