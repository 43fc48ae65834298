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
 * ceiling(number, significance)
 * <p/>
 * Description
 * <p/>
 * Rounds a number, away from zero, to the nearest multiple
 * of significance.
 * <p/>
 * Remarks
 * <ul>
 * <li>If the number is an exact multiple of significance, no rounding
 * occurs.</li>
 * <li>If either argument is zero, 0 is returned.</li>
 * <li>If number is positive and significance is negative, an empty
 * number is returned.</li>
 * </ul>
 * <p/>
 * @sil.params number significance
 */
public class CeilingRoutine extends AbstractRoutine<MutableDouble> {

    public static final SILType TYPES[] = {TypeInst.NUMBER, TypeInst.NUMBER};

    public CeilingRoutine(String name) {
        super(name, TYPES);
    }

    @Override
    protected SILValue<MutableDouble> executeRoutine(SILContext context, List<SILValue> params) {
        SILValue nr1 = params.get(0);
        SILValue nr2 = params.get(1);

        if (nr1 == null || nr2 == null) {
            return SILValueFactory.number();
        }

        double n1 = nr1.toDoubleValue();
        double n2 = nr2.toDoubleValue();

        // Values within 1E-9 of zero count as zero, so a zero significance returns 0 before the
        // division below could use it.
        if (Math.abs(n2) < MutableDouble.EPSILON) {
            return SILValueFactory.number(0);
        }

        if (Math.abs(n1) < MutableDouble.EPSILON) {
            return SILValueFactory.number(0);
        }

        // A positive number with a negative significance has no result, so an empty number is
        // returned.
        if (n1 > 0 && n2 < 0) {
            return SILValueFactory.number();
        }

        // A quotient strictly between -1 and 0 would ceil to -0.0. For example, -3 with
        // significance 5 gives -0.6, which is returned as plain 0.
        if (n1 / n2 < 0d && n1 / n2 > -1d) {
            return SILValueFactory.number(0);
        }

        // For example, 7 with significance 2 gives ceil(3.5) * 2 = 8, and -7 with -2 gives -8,
        // away from zero.
        return SILValueFactory.number(Math.ceil(n1 / n2) * n2);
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
