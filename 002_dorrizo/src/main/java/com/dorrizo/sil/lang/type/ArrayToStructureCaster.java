/*
 * Turns an array whose length equals the structure's field count into a single structure
 * represented as List<Object>, pairing element i with the i-th field that getFieldNames yields.
 * Each element is converted by a caster from the array's inner type to that field's type. With 3
 * fields and elements [a,b,c] the result is [cast(a), cast(b), cast(c)].
 */
package com.dorrizo.sil.lang.type;

import com.dorrizo.sil.lang.Caster;
import com.dorrizo.sil.lang.IncompatibleValueException;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class ArrayToStructureCaster<S>
    implements Caster<KeyableArraySILObject<S>, List<Object>> {
    
    private static final Log LOG = LogFactory.getLog(ArrayToStructureCaster.class);

    private final DefaultStructSILType structType;

    private final DefaultArraySILType<S> arrType;

    public ArrayToStructureCaster(DefaultArraySILType<S> arrType, DefaultStructSILType structType) {
        this.structType = structType;
        this.arrType = arrType;
    }

    @Override
    public DefaultStructSILType getDestinationSILType() {
        return structType;
    }

    @Override
    public List<Object> cast(KeyableArraySILObject<S> object) {
        // A null source array maps to the structure's null value before any length check.
        if (arrType.isNull(object)) {
            return structType.nullValue();
        }
        Set<String> fieldNames = structType.getFieldNames();

        // Lengths must match exactly: 3 fields with 4 elements, or with 2, throws
        // IncompatibleValueException.
        if (fieldNames.size() != object.size()) {
            String msg = String
                .format(
                        "Cannot convert array %s to structure %s. Different number of elements",
                        arrType.stringify(object), structType.getName());
            LOG.debug(msg);
            throw new IncompatibleValueException(msg);
        }

        List<Object> structObj = new ArrayList<Object>();

        int idx = 0;
        // Casters are looked up per field on every call; if one is missing the partly built list
        // is discarded and an exception is thrown.
        for (String fieldName : fieldNames) {
            @SuppressWarnings({ "unchecked", "rawtypes" })
            // We can't resolve the type of the SILType here so we must suppress type warnings
            SILType fieldType = structType.getFieldType(fieldName);
            @SuppressWarnings({ "unchecked", "rawtypes" })
            Caster caster = arrType.getInnerType().casterTo(fieldType);
            if (caster == null) {
                String msg = String
                    .format("Cannot cast %s to %s for field %s", arrType.getInnerType().getName(),
                            fieldType.getName(), fieldName);
                LOG.debug(msg);
                throw new IncompatibleValueException(msg);
            }
            // Post-increment makes the first field read index 0, the second index 1, and so on.
            structObj.add(caster.cast(object.get(idx++)));
        }
        
        return structObj;
    }
}
