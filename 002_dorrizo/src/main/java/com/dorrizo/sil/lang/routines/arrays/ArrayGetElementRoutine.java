/*
 * Reads one element from an array or a struct value by index. check gathers the possible result
 * types from two sources: the inner types of the first parameter's candidates that are usable as
 * arrays, and every field type of its struct candidates. If both sources are empty, check fails.
 * executeRoutine mirrors this by passing arrays and structs straight to getIndex and first
 * converting any other value to an array of its own type.
 */
package com.dorrizo.sil.lang.routines.arrays;

import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.ArraySILType;
import com.dorrizo.sil.lang.RoutineNotDefinedException;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.StructSILType;
import com.dorrizo.sil.lang.routines.RoutineUtils;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ArrayGetElementRoutine extends AbstractRoutine<Object> {
    private static final Log LOG = LogFactory.getLog(ArrayGetElementRoutine.class);

    /**
     * The index slot is fixed to number; the first slot has no fixed declared type.
     */
    private static SILType[] types = { null, TypeInst.NUMBER };
    public ArrayGetElementRoutine(String name) {
        super(name, types, false);
    }

    @Override
    public Set<SILType> check(SILContext context, List<Set<SILType>> plist) throws RoutineNotDefinedException {
        super.check(context, plist);

        Set<SILType> possibleTypesForArrValue = plist.get(0);
        Set<SILType> arrTypes = RoutineUtils.checkArrayParameter(possibleTypesForArrValue, context.getTypeInstances(), true);
        Set<SILType> retTypes = new HashSet<>();
        if(arrTypes != null && !arrTypes.isEmpty()) {
            for(SILType arrType : arrTypes) {
                retTypes.add(((ArraySILType)arrType).getInnerType());
            }
        }
        // Example: candidates of an array of numbers and a struct with fields of types A and B
        // give the result types {number, A, B}.
        for(SILType silType : possibleTypesForArrValue) {
            if(silType instanceof StructSILType) {
                retTypes.addAll(((StructSILType)silType).getAllFieldTypes());
            }
        }

        if(retTypes.isEmpty()) {
            String msg = String.format("Expected array (or castable to array) on position 0, but got %s", possibleTypesForArrValue);
            LOG.error(msg);
            throw new SILException(msg);
        }
        return retTypes;
    }

    @Override
    public SILValue<Object> executeRoutine(SILContext ctx, List<SILValue> params) {
        SILValue<?> array = params.get(0);
        // Structs are excluded from conversion so that getIndex runs on the struct itself, which
        // matches check taking field types from struct candidates.
        if(!array.isArray() && !(array.getType() instanceof StructSILType)) {
            array = array.to(ctx.getTypeInstances().arrayOf(array.getType()), false);
        }
        // The index is passed on as a SILValue, with no truncation here, unlike in the delete-at
        // routine.
        return array.getIndex(params.get(1));
    }

    @Override
    public String getParams() {
        return "(array, index)";
    }

    @Override
    public SILType<Object> getReturnType() {
        return null;
    }
}
