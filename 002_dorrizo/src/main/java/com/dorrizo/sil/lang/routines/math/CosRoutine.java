/*
 * Exposes cosine as a one-parameter SIL routine. executeRoutine reads the argument in radians,
 * returns an empty number when it is null, and otherwise wraps Math.cos of its double value.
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

/**
 * Returns the cosine of value x, where x is in radians.
 * <p/>
 * @sil.params number
 */
public class CosRoutine extends AbstractRoutine<MutableDouble> {

    private final static SILType[] types = {TypeInst.NUMBER};

    public CosRoutine(String name) {
        super(name, types, false);
    }

    @Override
    public SILType<MutableDouble> getReturnType() {
        return types[0];
    }

    @Override
    public SILValue<MutableDouble> executeRoutine(SILContext ctx, List<SILValue> params) {
        SILValue val = params.get(0);

        // A null argument short-circuits to the factory's empty number instead of being converted
        // to a double.
        if (val.isNull()) {
            return SILValueFactory.number();
        }

        double nr = val.toDoubleValue();
        // For example, π gives -1.0 and 0 gives 1.0.
        return SILValueFactory.number(Math.cos(nr));
    }

    @Override
    public String getParams() {
        return "(number)";
    }
}
