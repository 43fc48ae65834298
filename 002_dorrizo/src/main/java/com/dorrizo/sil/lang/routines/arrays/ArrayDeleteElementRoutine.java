/*
 * Removes an element, matched by value, from an array value by calling minus on the array with the
 * element converted to the array's inner type. check runs the base check and then returns the
 * result of the shared array-and-element check as the result types.
 */
package com.dorrizo.sil.lang.routines.arrays;

import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.ArraySILType;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.RoutineNotDefinedException;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.routines.RoutineUtils;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ArrayDeleteElementRoutine extends AbstractRoutine<KeyableArraySILObject<Object>> {
    private static final Log LOG = LogFactory.getLog(ArrayDeleteElementRoutine.class);

    private static SILType[] types = { null, null };
    public ArrayDeleteElementRoutine(String name) {
        super(name, types, false);
    }

    @Override
    public Set<SILType> check(SILContext context, List<Set<SILType>> plist) throws RoutineNotDefinedException {
        super.check(context, plist);
        return RoutineUtils.checkArrayAndElementType(plist.get(0), plist.get(1), context.getTypeInstances());
    }

    @Override
    public SILValue<KeyableArraySILObject<Object>> executeRoutine(SILContext ctx, List<SILValue> params) {
        // Runs on positions 0 and 1 before the cast of the first parameter's type to ArraySILType.
        RoutineUtils.ensureArrayAndElementParamValues(params, ctx.getTypeInstances(), 0, 1);
        SILValue<?> array = params.get(0);
        ArraySILType arrayType = (ArraySILType) array.getType();
        // Converting first means minus receives the element in the array's own element type rather
        // than in the type it was passed as.
        SILValue<?> element = params.get(1).to(arrayType.getInnerType());

        return array.minus(element);
    }

    @Override
    public String getParams() {
        return "(array, elem)";
    }

    @Override
    public SILType<KeyableArraySILObject<Object>> getReturnType() {
        return null;
    }
}
