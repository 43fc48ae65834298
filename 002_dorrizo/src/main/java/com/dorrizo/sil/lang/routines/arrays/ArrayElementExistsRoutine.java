/*
 * Reports, as a boolean, whether an array value holds a given element. check validates the array
 * and element parameter types, but it discards the helper's result and returns only the type from
 * getReturnType. executeRoutine converts the element to the array's inner type and wraps the
 * result of contains.
 */
package com.dorrizo.sil.lang.routines.arrays;

import com.google.common.collect.Sets;
import com.dorrizo.common.util.MutableBoolean;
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

public class ArrayElementExistsRoutine extends AbstractRoutine<MutableBoolean> {
    private static SILType[] types = { null, null };
    private static final Log LOG = LogFactory.getLog(ArrayElementExistsRoutine.class);

    public ArrayElementExistsRoutine(String name) {
        super(name, types, false);
    }

    @Override
    public Set<SILType> check(SILContext context, List<Set<SILType>> plist) throws RoutineNotDefinedException {
        super.check(context, plist);
        // Called only for its validation; its returned set is not used because the result type is
        // boolean in every case.
        RoutineUtils.checkArrayAndElementType(plist.get(0), plist.get(1), context.getTypeInstances());
        return Sets.newHashSet(getReturnType());
    }

    @Override
    public SILValue<MutableBoolean> executeRoutine(SILContext ctx, List<SILValue> params) {
        RoutineUtils.ensureArrayAndElementParamValues(params, ctx.getTypeInstances(), 0, 1);
        SILValue<?> array = params.get(0);
        ArraySILType arrayType = (ArraySILType) array.getType();
        // Converted so that contains compares the element in the array's element type.
        SILValue element = params.get(1).to(arrayType.getInnerType());

        return SILValueFactory.bool(array.contains(element));
    }

    @Override
    public String getParams() {
        return "(array, elem)";
    }

    @Override
    public SILType<MutableBoolean> getReturnType() {
        // This is also the single member of the set that check returns, so the type check and the
        // declared return type agree.
        return TypeInst.BOOLEAN;
    }

}
