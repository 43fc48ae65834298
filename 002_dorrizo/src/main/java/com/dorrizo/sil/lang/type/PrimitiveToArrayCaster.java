/*
 * Turns one scalar value into a one-element array value by casting it to the array's element type
 * with the scalar type's own caster. A scalar that its type judges null becomes the array type's
 * null value instead.
 */
package com.dorrizo.sil.lang.type;

import com.dorrizo.sil.lang.ArraySILType;
import com.dorrizo.sil.lang.Caster;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.obj.GenericArraySILObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PrimitiveToArrayCaster<SRC, DST> implements Caster<SRC, DST> {
    private static final Log LOG = LogFactory.getLog(PrimitiveToArrayCaster.class);
    private final SILType<SRC> primitiveType;
    private final SILType<DST> arrayType;

    public PrimitiveToArrayCaster(SILType<SRC> primitiveType, SILType<DST> arrayType) {
        this.primitiveType = primitiveType;
        this.arrayType = arrayType;
    }

    @Override
    public SILType<DST> getDestinationSILType() {
        return arrayType;
    }

    @Override
    public DST cast(SRC object) {
        if (primitiveType.isNull(object)) return arrayType.nullValue();
        GenericArraySILObject<DST> result = new GenericArraySILObject<>();
        SILType<DST> innerType = ((ArraySILType) arrayType).getInnerType();
        // Requires arrayType to be an ArraySILType and the scalar type to offer a caster to its
        // inner type; NumberSILType checks both before constructing this caster.
        result.add(primitiveType.casterTo(innerType).cast(object));
        return (DST) result;
    }
}
