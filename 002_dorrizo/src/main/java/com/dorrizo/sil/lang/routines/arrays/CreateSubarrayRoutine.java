/*
 * Implements a routine that copies the elements from a start index up to, but not including, an
 * end index into a new array of the same type. executeRoutine() truncates both numeric bounds,
 * clamps them to the array and copies the elements one by one. When the source has named keys, it
 * rebuilds the key map so each surviving key points at its shifted position.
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

/**
 * Returns a part of the array, from start index to end index
 * 
 */
public class CreateSubarrayRoutine extends	AbstractRoutine<KeyableArraySILObject<Object>> {

	private static final Log LOG = LogFactory.getLog(CreateSubarrayRoutine.class);

	private static final SILType[] types = new SILType[] { null, TypeInst.NUMBER, TypeInst.NUMBER };

	public CreateSubarrayRoutine(final String name) {
		super(name, types, false);
	}

	@Override
	public Set<SILType> check(SILContext context, List<Set<SILType>> plist) throws RoutineNotDefinedException {
		super.check(context, plist);
		Set<SILType> possibleTypesForArrValue = plist.get(0);
		Set<SILType> retTypes = RoutineUtils.checkArrayParameter(possibleTypesForArrValue, context.getTypeInstances());
		if(retTypes == null || retTypes.isEmpty()){
			String msg = String.format("Expected array on position 0, but got %s", possibleTypesForArrValue);
			LOG.error(msg);
			throw new SILException(msg);
		}
		return retTypes; 
	}

	@Override
	protected SILValue<KeyableArraySILObject<Object>> executeRoutine(SILContext context, List<SILValue> params) {
		SILValue<KeyableArraySILObject<Object>> array= params.get(0);
		SILValue start = params.get(1);
		SILValue end = params.get(2);

		// The cast truncates toward zero, so a start of 1.9 becomes 1.
		int startIndex = (int)start.toDoubleValue();
		int endIndex = (int)end.toDoubleValue();
		
		List<Object> result = new ArrayList<Object>();
		
		// Only a negative start and an end beyond the size are corrected; if start is not below
		// end, the copy loop does not run and the result is empty.
		startIndex = setStartIndex(startIndex);
		endIndex = setEndIndex(endIndex, array.size());
		
		ArraySILType<KeyableArraySILObject<Object>, Object> type = (ArraySILType<KeyableArraySILObject<Object>, Object>) array.getType();
		
		// A null array yields an empty array of the same type instead of a copy.
		if(array.isNull()){
			return SILValueFactory.ofType(type, new ArrayList<Object>());
		}
		
		// Elements are read through the value returned by converting the array to its own type,
		// and each slot's underlying object is added to the result.
		SILValue arrayValue = array.to(array.getType(), true);
		for (int i = startIndex; i < endIndex; i++) {
			result.add(arrayValue.getIndex(i).getObject());
		}
		
		//build new keys:
		Map<String, int[]> keysMapping = array.getObject().getKeysMapping();
		// Without a key mapping the result is a plain positional array.
		if(keysMapping != null){
			Map<String, int[]> retKeys = buildResultKeys(keysMapping, startIndex, endIndex);
			return SILValueFactory.ofType(type, result, retKeys);
		} else {
			return SILValueFactory.ofType(type, result);
		}
	}

	/**
	 * Clamps a negative start to 0 and logs a warning; any other value, even one past the end, is
	 * returned as it is.
	 */
	private int setStartIndex(int startIndex) {
		if(startIndex < 0){
			String msg = String.format("Start index given (%s) was out of bound. New start index: 0", startIndex);
			LOG.warn(msg);
			startIndex = 0;
		}
		return startIndex;
	}

	/**
	 * Clamps an end larger than size down to size with a warning, so an end of 10 on a 4-element
	 * array becomes 4.
	 */
	private int setEndIndex(int endIndex, int size) {
		if(endIndex > size){
			String msg = String.format("End index given (%s) was out of bound. New end index: (%s)", endIndex, size);
			LOG.warn(msg);
			endIndex = size;
		}
		return endIndex;
	}

	/**
	 * Keeps only keys whose first stored index falls in [start, end) and shifts them down by
	 * start: with start 3 and end 7, a key at 5 maps to 2 and a key at 7 is dropped.
	 */
	private Map<String, int[]> buildResultKeys(Map<String, int[]> keysMapping,
			int startIndex, int endIndex) {
		
		Map<String, int[]> keys = new HashMap<String, int[]>();
		
		for(Map.Entry<String, int[]> me : keysMapping.entrySet()) {
			int index = me.getValue()[0];
			if(index >= startIndex && index < endIndex){
				keys.put(me.getKey(), new int[]{index-startIndex});
			}
		}
		
		return keys;
	}

	@Override
	public SILType<KeyableArraySILObject<Object>> getReturnType() {
		return null;
	}

	@Override
	public String getParams() {
		return "(array, start, end)";
	}

}
