/*
 * Computes a logarithm as a two-parameter SIL routine. executeRoutine checks the number, then the
 * base, and returns an empty number when either is not positive. A null number also gives an empty
 * number, but a null base selects base 10 via Math.log10.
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
 * Returns a double value of the log based a given base, 
 * or the log10 if no base is provided.
 * <p/>
 * @sil.params number,base
 * <p/>
 */
public class LogRoutine extends AbstractRoutine<MutableDouble> {

    private final static SILType[] types = {TypeInst.NUMBER, TypeInst.NUMBER};

    public LogRoutine(String name) {
        super(name, types, false);
    }

    @Override
    public SILType<MutableDouble> getReturnType() {
        return TypeInst.NUMBER;
    }

    @Override
    public SILValue<MutableDouble> executeRoutine(SILContext ctx, List<SILValue> params) {
        SILValue val1 = params.get(0);
        if (val1.isNull()) {
            return SILValueFactory.number();
        }
        double nr1 = val1.toDoubleValue();

        // Values below zero, or within MutableDouble.EPSILON of it, give an empty number.
        if (nr1 < 0 || Math.abs(nr1) < MutableDouble.EPSILON) {
            return SILValueFactory.number();
        }

        SILValue val2 = params.get(1);
        if (val2.isNull()) {
            return SILValueFactory.number(Math.log10(nr1));
        }
        double nr2 = val2.toDoubleValue();
        if (nr2 < 0 || Math.abs(nr2) < MutableDouble.EPSILON) {
            return SILValueFactory.number();
        }

        // Change of base: number 8 with base 2 gives about 3.0. A base of 1 passes the checks and
        // divides by Math.log(1) = 0, giving Infinity, or NaN when the number is also 1.
        return SILValueFactory.number(Math.log(nr1) / Math.log(nr2));
    }

    @Override
    public String getParams() {
         return "(number, base)";
    }
}
