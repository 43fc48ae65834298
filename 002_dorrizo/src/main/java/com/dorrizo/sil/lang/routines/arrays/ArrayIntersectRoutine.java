/*
 * Computes the elements common to two array values. check requires both parameters to be arrays.
 * executeRoutine copies the first array's elements into a HashSet, keeps those also found in the
 * second array, and builds a new array of the first array's type from what remains.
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
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ArrayIntersectRoutine extends AbstractRoutine<KeyableArraySILObject<Object>> {
    private static final Log LOG = LogFactory.getLog(ArrayIntersectRoutine.class);
    private static final SILType[] types = { null, null };

    public ArrayIntersectRoutine(String name) {
        super(name, types);
    }

    @Override
    public Set<SILType> check(SILContext context, List<Set<SILType>> plist) throws RoutineNotDefinedException {
        super.check(context, plist);
        return RoutineUtils.checkTwoArrayParameters(plist, context.getTypeInstances());
    }

    @Override
    public SILValue<KeyableArraySILObject<Object>> executeRoutine(SILContext context, List<SILValue> params) {
        SILValue<KeyableArraySILObject<?>> arr1 = params.get(0);
        SILValue<KeyableArraySILObject<?>> arr2 = params.get(1);

        // The result takes the first array's type, so the second array's element type never
        // affects it; the cast goes through the raw ArraySILType to change the generic arguments.
        ArraySILType<KeyableArraySILObject<Object>, Object> type = (ArraySILType<KeyableArraySILObject<Object>, Object>) (ArraySILType) arr1.getType();

        Set vals = new HashSet();
        Collection l1 = arr1.getObject().getList();
        Collection l2 = arr2.getObject().getList();

        // Membership uses the elements' equals and hashCode, so duplicates collapse and list order
        // is lost. For example, [3, 1, 3, 2] with [2, 3] gives 3 and 2 once each, in HashSet
        // iteration order.
        vals.addAll(l1);
        vals.retainAll(l2);
        return SILValueFactory.ofType(type, new ArrayList(vals));
    }

    @Override
    public SILType<KeyableArraySILObject<Object>> getReturnType() {
        return null;
    }

    @Override
    public String getParams() {
        return "(array1, array2)";
    }


}
