/*
 * Produces a pseudorandom number as a parameterless SIL routine. executeRoutine ignores its
 * context and parameters and returns the next double of a freshly created java.util.Random.
 */
package com.dorrizo.sil.lang.routines.math;

import com.dorrizo.common.util.MutableDouble;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;
import java.util.Random;

/**
 * returns a pseudorandom, uniformly distributed double value between 0.0 and 1.0
 * <p/>
 * @sil.params
 */
public class RandRoutine extends AbstractRoutine<MutableDouble> {

    private static final SILType<MutableDouble> RET_TYPE = TypeInst.NUMBER;
    private static final SILType[] TYPES = new SILType[0];

    public RandRoutine(String name) {
        super(name, TYPES, false);
    }

    @Override
    public SILType<MutableDouble> getReturnType() {
        return RET_TYPE;
    }

    @Override
    public SILValue<MutableDouble> executeRoutine(SILContext ctx, List<SILValue> params) {
        // Random.nextDouble returns values from 0.0 inclusive to 1.0 exclusive, so 1.0 itself
        // never comes back. A new generator is built on every call.
        return SILValueFactory.number(new Random().nextDouble());
    }

    @Override
    public String getParams() {
        return "()";
    }
}
