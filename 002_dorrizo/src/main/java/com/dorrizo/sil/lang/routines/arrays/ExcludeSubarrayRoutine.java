/*
 * Removes a range of elements from an array value and returns a new array of the same type,
 * keeping the elements before start and those from end onward. check accepts only an array as
 * first argument. At run time the two numeric bounds are truncated to ints and subarray copies the
 * two kept parts. If the array has a key mapping, buildResultKeys rebuilds it so each kept key
 * follows its element to its new position.
 */
package com.dorrizo.sil.lang.routines.arrays;

import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.ArraySILType;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.RoutineNotDefinedException;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.routines.RoutineUtils;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExcludeSubarrayRoutine extends AbstractRoutine<KeyableArraySILObject<Object>> {

	private static final Log LOG = LogFactory.getLog(ExcludeSubarrayRoutine.class);

	/**
	 * Parameter types in call order: the array, whose type is left open here and checked in check,
	 * then the numeric start and end.
	 */
	private static final SILType[] types = new SILType[] { null, TypeInst.NUMBER, TypeInst.NUMBER };

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ExcludeSubarrayRoutine(String name) {
		super(name, types, false);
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

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected SILValue<KeyableArraySILObject<Object>> executeRoutine(SILContext context, List<SILValue> params) {
		SILValue<KeyableArraySILObject<Object>> array = params.get(0);
		SILValue<?> start = params.get(1);
		SILValue<?> end = params.get(2);

		// The int cast truncates toward zero, so 2.9 gives 2 and -0.5 gives 0.
		int startIndex = (int) start.toDoubleValue();
		int endIndex = (int) end.toDoubleValue();

		ArraySILType<KeyableArraySILObject<Object>, Object> type = (ArraySILType<KeyableArraySILObject<Object>, Object>) array.getType();

		// A null array yields an empty array of the same type rather than an error.
		if (array.isNull()) {
			return SILValueFactory.ofType(type, new ArrayList<Object>());
		}

		SILValue arrayValue = array.to(array.getType(), true);

		// Both calls use inclusive bounds: the first copies indices 0 to start-1, the second from
		// end to the clamped last index, so indices start to end-1 are dropped; with [a,b,c,d,e],
		// start 1 and end 3 this gives [a] plus [d,e], that is [a,d,e].
		List<Object> result = subarray(arrayValue, 0, startIndex - 1);
		result.addAll(subarray(arrayValue, endIndex, array.size()));

		Map<String, int[]> keysMapping = array.getObject().getKeysMapping();

		if (keysMapping != null) {
			Map<String, int[]> retKeys = buildResultKeys(keysMapping, startIndex, endIndex);
			return SILValueFactory.ofType(type, result, retKeys);
		}
		return SILValueFactory.ofType(type, result);
	}

	/**
	 * Rebuilds the key mapping to match executeRoutine's result, reading only the first slot of
	 * each int[]; with start 1 and end 3, a key at index 3 moves to 1 and a key at index 2 is
	 * dropped.
	 */
	private Map<String, int[]> buildResultKeys(Map<String, int[]> keysMapping, int startIndex, int endIndex) {
		Map<String, int[]> keys = new HashMap<String, int[]>();

		// keys inside the removed range are dropped, keys after it are shifted back
		for (Map.Entry<String, int[]> me : keysMapping.entrySet()) {
			int index = me.getValue()[0];

			if (index < startIndex) {
				keys.put(me.getKey(), new int[] { index });
			} else if (index >= endIndex) {
				keys.put(me.getKey(), new int[] { index - (endIndex - startIndex) });
			}
		}

		return keys;
	}

	/**
	 * Copies elements from startIndex to endIndex inclusive after clamping both bounds into the
	 * array; an endIndex below startIndex, as when start is 0, copies nothing.
	 */
	private List<Object> subarray(SILValue<KeyableArraySILObject<Object>> array, int startIndex, int endIndex) {
		List<Object> result = new ArrayList<Object>();

		if (startIndex < 0) {
			String msg = String.format("Start index given (%s) was out of bound. New start index: 0", startIndex);
			LOG.warn(msg);
			startIndex = 0;
		}

		if (endIndex > (array.size() - 1)) {
			String msg = String.format("End index given (%s) was out of bound. New end index: (%s)", endIndex, array.size());
			LOG.warn(msg);
			endIndex = array.size() - 1;
		}

		for (int i = startIndex; i <= endIndex; i++) {
			result.add(array.getIndex(i).getObject());
		}

		return result;
	}

	@Override
	public String getParams() {
		return "(array, start, end)";
	}

	@Override
	public SILType<KeyableArraySILObject<Object>> getReturnType() {
		return null;
	}

}
