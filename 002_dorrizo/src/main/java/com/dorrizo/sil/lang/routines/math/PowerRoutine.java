/*
 * Raises one number to another as a two-parameter SIL routine. executeRoutine returns an empty
 * number if either argument is null and otherwise wraps Math.pow(base, exponent).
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
 * Returns a double value of the first parameter raised to the power of the 
 * second parameter.
 * <p/>
 * @sil.params base,exponent
 */
public class PowerRoutine extends AbstractRoutine<MutableDouble> {

    private final static SILType[] types = {TypeInst.NUMBER,TypeInst.NUMBER};
    
    public PowerRoutine(String name) {
        super(name, types, false);
    }

    @Override
    public SILType<MutableDouble> getReturnType() {
        return TypeInst.NUMBER;
    }

    @Override
    public SILValue<MutableDouble> executeRoutine(SILContext ctx, List<SILValue> params) {
        SILValue nr1 = params.get(0);
        SILValue nr2 = params.get(1);
        
        // Both values are checked before either is converted, so a single null argument is enough
        // to give an empty number.
        if (nr1.isNull() || nr2.isNull()) {
			return SILValueFactory.number();
		}
        
        double n1 = nr1.toDoubleValue();
        double n2 = nr2.toDoubleValue();
        
        // Math.pow(2, 10) gives 1024.0. A negative base with a fractional exponent, such as (-8,
        // 0.5), gives NaN, and (0, -1) gives Infinity.
        return SILValueFactory.number(Math.pow(n1, n2));
    }

    @Override
    public String getParams() {
        return "(base, exponent)";
    }
}
