/*
 * Implements a routine that returns the keys of a keyable array as a string array. At type-check
 * time check() accepts position 0 only when RoutineUtils can treat it as an array (or castable to
 * one), and then always reports the single string-array type. At run time executeRoutine() reads
 * the key set from the argument's array object.
 */
package com.dorrizo.sil.lang.routines.arrays;

import com.google.common.collect.Sets;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.RoutineNotDefinedException;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.routines.RoutineUtils;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Returns the keys of the array
 * 
 */
public class ArrayKeysRoutine extends
		AbstractRoutine<KeyableArraySILObject<MutableString>> {

	private static final Log LOG = LogFactory.getLog(ArrayKeysRoutine.class);

	/**
	 * Both check() and getReturnType() report this fixed string-array type, whatever the element
	 * type of the input array.
	 */
	private static final SILType<KeyableArraySILObject<MutableString>> RET_TYPE = TypeInst.STRING_ARR;

	private static SILType[] types = new SILType[] { null };

	public ArrayKeysRoutine(final String name) {
		super(name, types, false);
	}

	@Override
	public Set<SILType> check(SILContext context,
			List<Set<SILType>> plist) throws RoutineNotDefinedException {
		super.check(context, plist);
		// Only position 0 is inspected; the set holds every type the argument might have.
		Set<SILType> possibleTypesForArrValue = plist.get(0);
		Set<SILType> arrTypes = RoutineUtils.checkArrayParameter(
				possibleTypesForArrValue, context.getTypeInstances(), true);
		if (arrTypes != null && !arrTypes.isEmpty()) {
			return Sets.newHashSet((SILType) RET_TYPE);
		}
		String msg = String.format(
				"Expected array (or castable to array) on position 0, but got %s",
				possibleTypesForArrValue);
		LOG.error(msg);
		throw new SILException(msg);
	}

	@Override
	public SILValue<KeyableArraySILObject<MutableString>> executeRoutine(SILContext ctx,
			List<SILValue> params) {
		// A parameter whose type has cardinality 0 is not read at all; an empty string array is
		// returned instead.
		if(params.get(0).getType().getCardinality() == 0){
			return SILValueFactory.stringArray();
		}
		SILValue<KeyableArraySILObject<?>> param = params.get(0);
		// The keys come from the array object's keySet and are wrapped into a new string-array
		// value.
		return SILValueFactory.stringArray(param.getObject().keySet());
	}
	
	@Override
	public String getParams() {
		return "(array)";
	}

	@Override
	public SILType<KeyableArraySILObject<MutableString>> getReturnType() {
		return RET_TYPE;
	}

}
