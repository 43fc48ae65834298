/*
 * Locates an element in an array value with binary search and returns the position as a number.
 * check validates the array and element parameter types and reports number as the only result
 * type. executeRoutine converts the element to the array's inner type and runs
 * Collections.binarySearch over the array's backing list.
 */
package com.dorrizo.sil.lang.routines.arrays;

import com.google.common.collect.Sets;
import com.dorrizo.common.util.MutableDouble;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.ArraySILType;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.RoutineNotDefinedException;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.routines.RoutineUtils;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ArrayFindBinaryRoutine extends AbstractRoutine<MutableDouble> {
    private static final Log LOG = LogFactory.getLog(ArrayFindBinaryRoutine.class);
    private static final SILType[] types = { null, null };
    /**
     * Shared by check and getReturnType so that both report number.
     */
    private static final SILType<MutableDouble> RETURN_TYPE =  TypeInst.NUMBER;

    public ArrayFindBinaryRoutine(String name) {
        super(name, types);
    }

    @Override
    public Set<SILType> check(SILContext context, List<Set<SILType>> plist) throws RoutineNotDefinedException {
        super.check(context, plist);
        RoutineUtils.checkArrayAndElementType(plist.get(0), plist.get(1), context.getTypeInstances());
        return Sets.newHashSet(RETURN_TYPE);
    }

    @Override
    public SILValue<MutableDouble> executeRoutine(SILContext context, List<SILValue> params) {
        RoutineUtils.ensureArrayAndElementParamValues(params, context.getTypeInstances(), 0, 1);
        SILValue<KeyableArraySILObject> array = params.get(0);
        ArraySILType arrayType = (ArraySILType) array.getType();
        SILValue element = params.get(1).to(arrayType.getInnerType());

        // Collections.binarySearch needs the list sorted ascending by natural order, or the result
        // is undefined. A hit gives its index, with no particular one chosen among duplicates. A
        // miss gives -(insertion point) - 1: searching for 25 in [10, 20, 30] gives -3, and
        // searching for 20 gives 1. Elements that are not mutually Comparable throw
        // ClassCastException.
        return SILValueFactory.number(Collections.binarySearch(array.getObject().getList(), (Comparable)element.getObject()));
    }

    @Override
    public SILType<MutableDouble> getReturnType() {
        return RETURN_TYPE;
    }

    @Override
    public String getParams() {
        return "(array, element)";
    }
}
