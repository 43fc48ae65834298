/*
 * Finds the position of an element in an array value using the array type's indexOf and returns it
 * as a number. check validates the array and element parameter types and reports number as the
 * only result type. executeRoutine converts the element to the array's inner type before the
 * lookup.
 */
package com.dorrizo.sil.lang.routines.arrays;

import com.google.common.collect.Sets;
import com.dorrizo.common.util.MutableDouble;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.ArraySILType;
import com.dorrizo.sil.lang.RoutineNotDefinedException;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.routines.RoutineUtils;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ArrayFindRoutine extends AbstractRoutine<MutableDouble> {
    private static final Log LOG = LogFactory.getLog(ArrayFindRoutine.class);
    private static final SILType[] types = { null, null };
    /**
     * Shared by check and getReturnType so that both report number.
     */
    private static final SILType<MutableDouble> RETURN_TYPE =  TypeInst.NUMBER;

    public ArrayFindRoutine(String name) {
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
        SILValue array = params.get(0);
        ArraySILType arrayType = (ArraySILType) array.getType();
        // Converted so that indexOf matches against elements in the array's own element type.
        SILValue elem = params.get(1).to(arrayType.getInnerType());

        // Unlike the binary-search variant, no sorted order is needed. The lookup is made by the
        // array type on the raw element object and the raw array object, not on their SILValue
        // wrappers.
        return SILValueFactory.number(arrayType.indexOf(elem.getObject(), array.getObject()));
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
