/*
 * Subtracts one array value from another by applying the first array's minus to the second. Unlike
 * the element routines, it neither converts parameters nor calls the array-and-element helper at
 * run time. The rule that both parameters are arrays is applied only in check.
 */
package com.dorrizo.sil.lang.routines.arrays;

import com.dorrizo.sil.lang.AbstractRoutine;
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

public class ArrayDiffRoutine extends AbstractRoutine<KeyableArraySILObject<Object>> {
    private static final Log LOG = LogFactory.getLog(ArrayDiffRoutine.class);
    private static final SILType[] types = { null, null };

    public ArrayDiffRoutine(String name) {
        // Uses the two-argument base constructor, unlike the element routines in this package,
        // which pass false as a third argument.
        super(name, types);
    }

    @Override
    public Set<SILType> check(SILContext context, List<Set<SILType>> plist) throws RoutineNotDefinedException {
        super.check(context, plist);
        return RoutineUtils.checkTwoArrayParameters(plist, context.getTypeInstances());
    }

    @Override
    public SILValue<KeyableArraySILObject<Object>> executeRoutine(SILContext context, List<SILValue> params) {
        SILValue<KeyableArraySILObject<Object>> arr1 = params.get(0);
        SILValue<KeyableArraySILObject<Object>> arr2 = params.get(1);
        // Order matters: the first parameter is the receiver of minus and the second is its
        // argument.
        return arr1.minus(arr2);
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
