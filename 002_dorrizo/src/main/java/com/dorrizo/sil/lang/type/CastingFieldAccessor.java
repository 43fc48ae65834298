/*
 * Lets a field accessor written for one type read a field from a value of another type: get first
 * converts the target with the caster and then reads the field from the converted value. The
 * result type is taken unchanged from the wrapped accessor.
 */
package com.dorrizo.sil.lang.type;

import com.dorrizo.sil.lang.Caster;
import com.dorrizo.sil.lang.FieldAccessor;
import com.dorrizo.sil.lang.SILType;

public class CastingFieldAccessor<TGT,CST,RET> implements FieldAccessor<TGT, RET> {
    
    Caster<TGT,CST> caster;
    
    FieldAccessor<CST,RET> accessor;
    
    public CastingFieldAccessor(Caster<TGT, CST> caster,
        FieldAccessor<CST, RET> accessor) {
        super();
        this.caster = caster;
        this.accessor = accessor;
    }

    @Override
    public RET get(TGT target) {
        return accessor.get(caster.cast(target));
    }

    @Override
    public SILType<RET> getResultType() {
        return accessor.getResultType();
    }

}
