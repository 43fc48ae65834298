package com.dorrizo.sil.lang.routines.math;

import com.dorrizo.common.util.MutableDouble;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Returns the factorial of a number.
 * <p/>
 * @sil.params number
 * <p/>
 */
public class FactRoutine extends AbstractRoutine<MutableDouble> {

    private final static SILType[] types = {TypeInst.NUMBER};
    private static final Log LOG = LogFactory.getLog(FactRoutine.class);

    public FactRoutine(String name) {
        super(name, types, false);
    }

    @Override
    public SILType<MutableDouble> getReturnType() {
        return types[0];
    }

    @Override
    public SILValue<MutableDouble> executeRoutine(SILContext ctx, List<SILValue> params) {
        SILValue val = params.get(0);
        if (val.isNull()) {
            return SILValueFactory.number();
        }
        // The cast truncates toward zero, so 4.9 is treated as 4 and -0.5 as 0.
        int nrInt = (int) (val.toDoubleValue());
        // Negative input is logged as a warning and gives an empty number instead of throwing.
        if (nrInt < 0) {
            LOG.warn("The parameter number for fact routine must be greater than 0.");
            return SILValueFactory.number();
        }
        return SILValueFactory.number(factorial(nrInt));
    }

    @Override
    public String getParams() {
        return "(number)";
    }

    /**
     * This is computed in a double, as 21! and above do not fit in a long; from 171! on it is
     * Infinity. Both 0 and 1 give 1, and 4 gives 4 * 3 * 2 * 1 = 24.
     */
    private static double factorial(int number) {
        double result = 1;
        for (int i = 2; i <= number && !Double.isInfinite(result); i++) {
            result *= i;
        }
        return result;
    }
}
