/*
 * Removes the element at a numeric position from an array value; the second slot is fixed to
 * number. check accepts only a first parameter that is an array or castable to one and returns
 * those array types, so the result keeps an array type. executeRoutine turns the first parameter
 * into an array through getArray and truncates the index. It removes in place only when the index
 * falls inside the array and otherwise returns the array unchanged.
 */
package com.dorrizo.sil.lang.routines.arrays;

import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.RoutineNotDefinedException;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.routines.RoutineUtils;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ArrayDeleteElementAtRoutine extends AbstractRoutine<KeyableArraySILObject<Object>> {
    private static final Log LOG = LogFactory.getLog(ArrayDeleteElementAtRoutine.class);

    private static SILType[] types = { null, TypeInst.NUMBER };
    public ArrayDeleteElementAtRoutine(String name) {
        super(name, types, false);
    }

    @Override
    public Set<SILType> check(SILContext context, List<Set<SILType>> plist) throws RoutineNotDefinedException {
        super.check(context, plist);

        Set<SILType> possibleTypesForArrValue = plist.get(0);
        Set<SILType> retTypes = RoutineUtils.checkArrayParameter(possibleTypesForArrValue, context.getTypeInstances(), true);

        // A null set and an empty set from checkArrayParameter both mean that no candidate type is
        // usable as an array, and both are reported as a SILException.
        if(retTypes == null || retTypes.isEmpty()) {
            String msg = String.format("Expected array (or castable to array) on position 0, but got %s", possibleTypesForArrValue);
            LOG.error(msg);
            throw new SILException(msg);
        }
        return retTypes;
    }

    @Override
    protected SILValue<KeyableArraySILObject<Object>> executeRoutine(SILContext ctx, List<SILValue> params) {
        SILValue<?> array = params.get(0);
        SILValue index = params.get(1);
        // The cast truncates toward zero: 2.9 becomes 2 and -0.5 becomes 0, so a small negative
        // fraction still deletes the first element. NaN also becomes 0.
        int ndx = (int)index.toDoubleValue();
        SILValue<KeyableArraySILObject<Object>> arrayVal = getArray(ctx, array);
        // Bounds are checked against the size of the converted array, which is why getArray runs
        // first. An out-of-range index is a no-op, not an error.
        if(ndx < 0 || ndx >= arrayVal.size()) {
            return arrayVal;
        }
        // Mutates the object inside arrayVal, the value produced by getArray, and returns that
        // same value.
        arrayVal.getObject().removeElementAt(ndx);
        return arrayVal;
    }

    @Override
    public String getParams() {
        return "(array, index)";
    }

    @Override
    public SILType<KeyableArraySILObject<Object>> getReturnType() {
        return null;
    }

    // Copies the value as an array; non-array values are wrapped into an array of their own type
    private SILValue<KeyableArraySILObject<Object>> getArray(SILContext context, SILValue<?> arrayValue) {
        if(!arrayValue.isArray()) {
            return (SILValue<KeyableArraySILObject<Object>>) arrayValue.to(context.getTypeInstances().arrayOf(arrayValue.getType()), true);
        } else {
            return (SILValue<KeyableArraySILObject<Object>>) arrayValue.to(arrayValue.getType(), true);
        }
    }
}
