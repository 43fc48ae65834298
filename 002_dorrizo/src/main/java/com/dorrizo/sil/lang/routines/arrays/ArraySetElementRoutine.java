/*
 * Implements a routine that writes an element into an array or struct at a numeric index and
 * returns the container. check() narrows the possible container types to those the element can be
 * stored into, and fails when none remain. executeRoutine() then converts the operands and sets
 * the slot in place.
 */
package com.dorrizo.sil.lang.routines.arrays;

import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.ArraySILType;
import com.dorrizo.sil.lang.RoutineNotDefinedException;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILProgramWarning;
import com.dorrizo.sil.lang.SILProgrammingWarnings;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.StructSILType;
import com.dorrizo.sil.lang.routines.RoutineUtils;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.utils.SILLangUtils;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sets the value of the element by given index
 */
public class ArraySetElementRoutine extends AbstractRoutine<Object> {

	private static final Log LOG = LogFactory.getLog(ArraySetElementRoutine.class);
	
	private static SILType[] types = new SILType[] {null, TypeInst.NUMBER, null};
	
	public ArraySetElementRoutine(final String name) {
		super(name, types, false);
	}

	@Override
	public Set<SILType> check(SILContext context, List<Set<SILType>> plist)
			throws RoutineNotDefinedException {
		super.check(context, plist);
		
		TypeInst typeInstances = context.getTypeInstances();
		
		Set<SILType> retTypes = new HashSet<SILType>();
		
		Set<SILType> possibleArrTypes = plist.get(0);
		Set<SILType> possibleElTypes = plist.get(2);
		
		for (SILType possibleArrType : possibleArrTypes) {
			
			// Struct types are accepted as they are; their element is converted later to the type
			// of the addressed field.
			if(possibleArrType instanceof StructSILType){
				retTypes.add(possibleArrType);
			} else {
				ArraySILType arrType;
				// A non-array type is tried as the array of itself and is dropped if it cannot be
				// cast to that array.
				if(!possibleArrType.isArray()){
					arrType = (ArraySILType) typeInstances.arrayOf(possibleArrType);
					if(!SILLangUtils.canCast(possibleArrType, arrType)){
						continue;
					}
				} else {
					arrType = (ArraySILType)possibleArrType;
				}
	
				// The array type is kept only if at least one candidate element type can be cast
				// to its inner type.
				if(SILLangUtils.canCastAnyOf(possibleElTypes, arrType.getInnerType())){
					retTypes.add(arrType);
				}
			}
			
		}
		
		if(retTypes.isEmpty()){
			String msg = String.format("Incompatible array types %s with element types %s", possibleArrTypes, possibleElTypes);
			LOG.error(msg);
			throw new SILException(msg);
		}
		
		return retTypes;
	}

	@Override
	public SILValue<Object> executeRoutine(SILContext ctx, List<SILValue> params) {
		// The cast truncates toward zero, so 2.7 becomes 2 and -0.5 becomes 0, which passes the
		// negative check below.
		int index = (int) params.get(1).toDoubleValue(); 
		SILValue array = params.get(0); 
		SILValue element = params.get(2);
		
		// A negative index records a serious programming warning and returns the array unchanged.
		if(index < 0){
			String msg = "Programming error: accessing an array with negative index. Will do nothing!";
			SILProgrammingWarnings.addWarning(SILProgramWarning.Gravity.SERIOUS, msg);
			LOG.warn(msg);
			return (SILValue<Object>) array;
		}
		
		if(array.getType() instanceof StructSILType){
			// For structs the element takes the type of the value already stored at that index.
			element = element.to(array.getIndex(index).getType());
		} else {
			RoutineUtils.ensureArrayAndElementParamValues(params, ctx.getTypeInstances(), 0, 2);
			// The array and element are fetched again after the helper call, so any converted
			// values it placed in params are the ones used.
			array = params.get(0);
			element = params.get(2);
		}
		
		array.getIndex(index).setValue(element);
		return (SILValue<Object>) array;
	}

	@Override
	public SILType<Object> getReturnType() {
		return null;
	}

	@Override
	public String getParams() {
		return "(array, index, elem)";
	}

}
