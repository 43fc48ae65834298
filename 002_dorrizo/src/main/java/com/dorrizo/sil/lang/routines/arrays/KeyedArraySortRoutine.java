/*
 * Sorts the elements of a keyed array by their keys and moves the key mapping along with them.
 * check demands an array argument, and executeRoutine turns a non-array value into an array. Each
 * keyed element is paired with its key and every unkeyed element with EMPTY_KEY. The pairs are
 * sorted by key, then split back into a value list and a fresh key-to-index mapping. An array with
 * no key mapping, or an empty one, comes back with its order unchanged.
 */
package com.dorrizo.sil.lang.routines.arrays;

import com.dorrizo.common.util.ObjectPair;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.ArraySILType;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.RoutineNotDefinedException;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.routines.RoutineUtils;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KeyedArraySortRoutine extends AbstractRoutine<KeyableArraySILObject<Object>> {

	private static final int ZERO_INDEX = 0;

	public static final Log LOG = LogFactory.getLog(KeyedArraySortRoutine.class);

	/**
	 * One parameter, the array, whose type is left open here and checked in check.
	 */
	public static final SILType[] TYPES = new SILType[] { null };

	/**
	 * Key given to elements that no key points at; buildResultKeys stops at the first pair
	 * carrying it.
	 */
	public static final String EMPTY_KEY = "";

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public KeyedArraySortRoutine(String name) {
		super(name, TYPES);
	}

	@Override
	public Set<SILType> check(SILContext context, List<Set<SILType>> plist) throws RoutineNotDefinedException {
		super.check(context, plist);
		Set<SILType> possibleTypesForArrValue = plist.get(ZERO_INDEX);
		Set<SILType> retTypes = RoutineUtils.checkArrayParameter(possibleTypesForArrValue, context.getTypeInstances());

		if ((retTypes == null) || retTypes.isEmpty()) {
			String msg = String.format("Expected array on position 0, but got %s", possibleTypesForArrValue);
			LOG.error(msg);
			throw new SILException(msg);
		}

		return retTypes;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected SILValue<KeyableArraySILObject<Object>> executeRoutine(SILContext context, List<SILValue> params) {
		SILValue< ? > arrayValue = params.get(ZERO_INDEX);

		// A null array is not sorted; the result is built from the array type alone.
		if (arrayValue.isNull()) {
			LOG.debug("Array is null, skipping sort ...");
			return SILValueFactory.ofType((ArraySILType) arrayValue.getType());
		}

		SILValue<KeyableArraySILObject<Object>> arr = getArray(context, arrayValue);

		Map<String, int[]> keysMapping = arr.getObject().getKeysMapping();
		// Works on a copy, so the pairs and the result never share the argument's own list.
		List<Object> oldVals = new ArrayList<Object>(arr.getObject().getList());

		if ((keysMapping == null) || keysMapping.isEmpty()) {
			LOG.debug("No keys to sort, skipping sort ...");
			return SILValueFactory.ofType((ArraySILType<KeyableArraySILObject<Object>, Object>) arr.getType(), oldVals);
		} else {
			List<ObjectPair<String, Object>> tempVals = keyedArrayToKeyValuePairs(oldVals, keysMapping);
			// Keys are compared as strings, so values [x,y,z] with keys c at 0, a at 1 and b at 2
			// sort to [y,z,x] with a at 0, b at 1 and c at 2; Collections.sort is stable, so
			// unkeyed entries keep their original relative order.
			Collections.sort(tempVals, new Comparator<ObjectPair<String, Object>>() {
				public int compare(ObjectPair<String, Object> o1, ObjectPair<String, Object> o2) {
					return o1.getObject().compareTo(o2.getObject());
				}
			});
			Map<String, int[]> retKeys = buildResultKeys(tempVals);
			List<Object> retVals = buildResultArray(tempVals);
			return SILValueFactory.ofType((ArraySILType) arr.getType(), retVals, retKeys);
		}
	}

	/**
	 * Maps each keyed pair to its position in the sorted list, scanning from the last pair down
	 * and stopping at the first EMPTY_KEY pair; returns null only for a null or empty list.
	 */
	private Map<String, int[]> buildResultKeys(List<ObjectPair<String, Object>> sortedPairs) {
		if ((sortedPairs == null) || sortedPairs.isEmpty()) {
			return null;
		}

		Map<String, int[]> keys = new HashMap<String, int[]>();

		// unkeyed entries sort first, so walk back from the end until the first empty key
		for (int i = sortedPairs.size() -1; i >= 0; i--) {
			String key = sortedPairs.get(i).getObject();
			if (EMPTY_KEY.equals(key)) {
				break;
			}
			keys.put(key, new int[] { i });
		}

		return keys;
	}

	@SuppressWarnings("unchecked")
	private SILValue<KeyableArraySILObject<Object>> getArray(SILContext context, SILValue<?> arrayValue) {
		if (!arrayValue.isArray()) {
			return (SILValue<KeyableArraySILObject<Object>>) arrayValue.to(context.getTypeInstances().arrayOf(arrayValue.getType()), false);
		} else {
			return (SILValue<KeyableArraySILObject<Object>>) arrayValue;
		}
	}

	@Override
	public SILType<KeyableArraySILObject<Object>> getReturnType() {
		return null;
	}

	@Override
	public String getParams() {
		return "(array)";
	}

	/**
	 * Takes the values out of the sorted pairs, keeping the sorted order.
	 */
	private List<Object> buildResultArray(List<ObjectPair<String, Object>> tempVals) {
		List<Object> retVals = new ArrayList<Object>(tempVals.size());
		for (ObjectPair<String, Object> pair : tempVals) {
			retVals.add(pair.getPair());
		}
		return retVals;
	}

	/**
	 * Builds one pair per key, taking the value at the first slot of its int[], then one EMPTY_KEY
	 * pair for each index that no key referenced, in index order; two keys pointing at the same
	 * index put that value in twice.
	 */
	private List<ObjectPair<String, Object>> keyedArrayToKeyValuePairs(List<Object> oldVals, Map<String, int[]> keyMapping) {
		List<ObjectPair<String, Object>> tempVals = new ArrayList<ObjectPair<String, Object>>(oldVals.size());
		Set<Integer> visitedIndexes = new HashSet<Integer>();
		for (Map.Entry<String, int[]> entry : keyMapping.entrySet()) {
			int index = entry.getValue()[0];
			visitedIndexes.add(index);
			tempVals.add(new ObjectPair<String, Object>(entry.getKey(), oldVals.get(index)));
		}

		for (int i = 0; i < oldVals.size(); i++) {
			if (!visitedIndexes.contains(i)) {
				visitedIndexes.add(i);
				tempVals.add(new ObjectPair<String, Object>(EMPTY_KEY, oldVals.get(i)));
			}
		}
		return tempVals;
	}

}
