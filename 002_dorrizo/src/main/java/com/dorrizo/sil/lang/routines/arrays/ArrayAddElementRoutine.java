/*
 * Adds an element to an array value with no membership test, unlike the if-not-exists variant, so
 * an element already present is still passed to plus. check enforces exactly two parameters itself
 * before running the shared array-and-element type check. executeRoutine converts the element to
 * the array's inner type and returns the result of plus.
 */
package com.dorrizo.sil.lang.routines.arrays;

import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.ArraySILType;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.RoutineNotDefinedException;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.routines.RoutineUtils;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ArrayAddElementRoutine extends AbstractRoutine<KeyableArraySILObject<Object>> {
    private static final Log LOG = LogFactory.getLog(ArrayAddElementRoutine.class);

    private static SILType[] types = { null, null };
    public ArrayAddElementRoutine(String name) {
        super(name, types, false);
    }

    @Override
    public Set<SILType> check(SILContext context, List<Set<SILType>> plist) throws RoutineNotDefinedException {
        // Counts parameters here instead of calling super.check. Any other count fails: three
        // parameters give "Expecting 2 parameters but got 3", which is logged and then thrown as a
        // SILException.
        if(plist.size() != 2) {
            String msg = String.format("Expecting 2 parameters but got %s", plist.size());
            LOG.error(msg);
            throw new SILException(msg);
        }
        return RoutineUtils.checkArrayAndElementType(plist.get(0), plist.get(1), context.getTypeInstances());

    }

    @Override
    public SILValue<KeyableArraySILObject<Object>> executeRoutine(SILContext ctx, List<SILValue> params) {
        RoutineUtils.ensureArrayAndElementParamValues(params, ctx.getTypeInstances(), 0, 1);
        SILValue<KeyableArraySILObject<Object>> array = params.get(0);
        ArraySILType arrayType = (ArraySILType) array.getType();
        // Converted first so the value handed to plus has the array's element type.
        SILValue element = params.get(1).to(arrayType.getInnerType());
        // Guarded so that String.format does not run when debug logging is off.
        if(LOG.isDebugEnabled()) {
            LOG.debug(String.format("Adding element %s to array", element));
        }
        return array.plus(element);
    }

    @Override
    public SILType<KeyableArraySILObject<Object>> getReturnType() {
        return null;
    }

    @Override
    public String getParams() {
        return "(array, elem)";
    }
}
