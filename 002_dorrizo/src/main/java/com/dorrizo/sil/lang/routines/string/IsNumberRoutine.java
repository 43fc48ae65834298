package com.dorrizo.sil.lang.routines.string;

import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

/**
 * check if a string represents a valid number
 */
public class IsNumberRoutine extends AbstractRoutine<MutableBoolean> {

    private static final SILType[] TYPES = {TypeInst.STRING};

    public IsNumberRoutine(String name) {
        super(name, TYPES);
    }

    @Override
    protected SILValue<MutableBoolean> executeRoutine(SILContext context,
                                                      List<SILValue> params) {
        SILValue stringVal = params.get(0);
        // Infinity is not NaN, so a conversion that yields an infinite value also counts as a
        // number.
        return SILValueFactory.bool(!Double.isNaN(stringVal.toDoubleValue()));
    }

    @Override
    public SILType<MutableBoolean> getReturnType() {
        return TypeInst.BOOLEAN;
    }

    @Override
    public String getParams() {
        return "(stringVal)";
    }
}
