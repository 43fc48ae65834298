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
 * FLOOR(number, significance)
 * <p/>
 * Description
 * <p/>
 * Rounds a number down to the nearest multiple of significance.
 * <p/>
 * Remarks
 * <ul>
 * <li>If the number is an exact multiple of significance, no rounding
 * occurs.</li>
 * <li>If significance is zero, the number is rounded down to an
 * integer.</li>
 * <li>If number is positive and significance is negative, an empty
 * number is returned.</li>
 * </ul>
 * <p/>
 * @sil.params number significance
 */

public class FloorRoutine extends AbstractRoutine<MutableDouble> {

    public static final SILType TYPES[] = {TypeInst.NUMBER, TypeInst.NUMBER };

    public FloorRoutine(String name) {
        super(name, TYPES);
    }

    @Override
    protected SILValue<MutableDouble> executeRoutine(SILContext context, List<SILValue> params) {
        SILValue nr1 = params.get(0);
        SILValue nr2 = params.get(1);
        if (nr1.isNull() || nr2.isNull()) {        
            return SILValueFactory.number();

        }
        double n1 = nr1.toDoubleValue();
        double n2 = nr2.toDoubleValue();
        // When both arguments are within 1E-9 of zero, the result is 0.
        if (Math.abs(n1) < MutableDouble.EPSILON && Math.abs(n2) < MutableDouble.EPSILON) {
            return SILValueFactory.number(0);
        }
        // A zero significance would divide by zero below, so the number is floored to an integer
        // instead; 3.7 gives 3 and -3.2 gives -4.
        if ( Math.abs(n2) < MutableDouble.EPSILON) {
            return SILValueFactory.number(Math.floor(n1));

        }
        // A positive number with a negative significance has no result and gives an empty number.
        if  (n1 >  0 && n2 < 0){
            return SILValueFactory.number();
        }
        // For example, 7 with significance 2 gives floor(3.5) * 2 = 6, and -7 with 2 gives
        // floor(-3.5) * 2 = -8.
        return SILValueFactory.number(Math.floor(n1 / n2) * n2);
    }

    @Override
    public SILType<MutableDouble> getReturnType() {
        return TypeInst.NUMBER;
    }

    @Override
    public String getParams() {
         return "(number, significance)";
    }
}
