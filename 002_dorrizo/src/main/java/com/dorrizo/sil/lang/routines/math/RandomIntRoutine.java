/*
 * Picks a random integer below a bound as a one-parameter SIL routine. executeRoutine truncates
 * the argument to an int and returns an empty number for a null argument or for a bound that is
 * not positive, logging a warning in the second case. Otherwise it draws from a new
 * java.util.Random.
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Returns a random non-negative integer that is less than param number.
 * <p/>
 * @sil.params number
 * <p/>
 */
public class RandomIntRoutine extends AbstractRoutine<MutableDouble> {

    private final static SILType[] types = {TypeInst.NUMBER};

    private static final Log LOG = LogFactory.getLog(RandomIntRoutine.class);

    public RandomIntRoutine(String name) {
        super(name, types, false);
    }

    @Override
    public SILType<MutableDouble> getReturnType() {
        return TypeInst.NUMBER;
    }

    @Override
    public SILValue<MutableDouble> executeRoutine(SILContext ctx, List<SILValue> params) {
        SILValue val = params.get(0);
        if (val.isNull()) {
            return SILValueFactory.number();
        }
        // The cast truncates toward zero: 5.9 becomes 5, while 0.5 becomes 0 and is rejected
        // below. NaN also casts to 0.
        int nr = (int) (val.toDoubleValue());
        if (nr <= 0) {
            LOG.warn(String.format("The parameter number >>%d<< for random routine must be greater than 0.", nr));
            return SILValueFactory.number();
        }
        // nextInt(5) yields 0 to 4, never the bound itself.
        return SILValueFactory.number(new Random().nextInt(nr));
    }

    @Override
    public String getParams() {
        return  "(number)";
    }

}
