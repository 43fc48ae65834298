/*
 * Adds an element to an array value only when it is not already present. check validates the
 * parameter types and yields the result types. executeRoutine converts the element to the array's
 * inner type before testing membership.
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

public class ArrayAddElementIfNotExistRoutine extends AbstractRoutine<KeyableArraySILObject<?>> {
    /**
     * Two parameter slots, array then element, with no fixed declared type in either; the real
     * type rules are applied in check.
     */
    private static SILType[] types = { null, null };
    private static final Log LOG = LogFactory.getLog(ArrayAddElementIfNotExistRoutine.class);

    public ArrayAddElementIfNotExistRoutine(String name) {
        super(name, types, false);
    }

    @Override
    public Set<SILType> check(final SILContext context, final List<Set<SILType>> plist) throws RoutineNotDefinedException {
        super.check(context, plist);
        return RoutineUtils.checkArrayAndElementType(plist.get(0), plist.get(1), context.getTypeInstances());
    }

    @Override
    public SILValue<KeyableArraySILObject<?>> executeRoutine(SILContext ctx, List<SILValue> params) {
        // Applied to positions 0 (array) and 1 (element) before either is read, so it runs ahead
        // of the cast of the first parameter's type to ArraySILType.
        RoutineUtils.ensureArrayAndElementParamValues(params, ctx.getTypeInstances(), 0, 1);
        SILValue<KeyableArraySILObject<?>> array = params.get(0);
        ArraySILType arrayType = (ArraySILType) array.getType();
        // Converted to the array's inner type so that contains and plus both see the element in
        // the type the array holds.
        SILValue element = params.get(1).to(arrayType.getInnerType());

        // Example: for [1, 2] and 2 the clone is returned; for [1, 2] and 3 the result of plus is
        // returned.
        if (array.contains(element)) {
            return array.clone();
        } else {
            return array.plus(element);
        }
    }

    @Override
    public SILType<KeyableArraySILObject<?>> getReturnType() {
        return null;
    }

    @Override
    public String getParams() {
        return "(array, elem)";
    }

}
