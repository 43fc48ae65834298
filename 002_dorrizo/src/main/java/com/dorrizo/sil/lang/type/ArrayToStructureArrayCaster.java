/*
 * Converts a flat array into an array of structures by cutting its elements into consecutive
 * groups, one group per structure, with one element per field in the order getFieldNames yields
 * them. Each element is converted by a caster from the array's inner type to that field's type;
 * these casters are resolved once before the loop. With 2 fields and elements e0 to e5 the result
 * holds three structures [e0,e1], [e2,e3] and [e4,e5], each a List<Object> of cast values, wrapped
 * in a GenericArraySILObject.
 */
package com.dorrizo.sil.lang.type;

import com.dorrizo.sil.lang.Caster;
import com.dorrizo.sil.lang.IncompatibleValueException;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.StructSILType;
import com.dorrizo.sil.lang.type.obj.GenericArraySILObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class ArrayToStructureArrayCaster<S>
    implements Caster<KeyableArraySILObject<S>, KeyableArraySILObject<List<Object>>> {
    
    private static final Log LOG = LogFactory.getLog(ArrayToStructureArrayCaster.class);

    private final DefaultArraySILType<List<Object>> structArrType;

    private final DefaultArraySILType<S> arrType;

    public ArrayToStructureArrayCaster(DefaultArraySILType<S> arrType, DefaultArraySILType<List<Object>> structArrType) {
        this.structArrType = structArrType;
        this.arrType = arrType;
    }

    @Override
    public DefaultArraySILType<List<Object>> getDestinationSILType() {
        return structArrType;
    }

    @Override
    public KeyableArraySILObject<List<Object>> cast(KeyableArraySILObject<S> object) {
        // A null source array maps to the struct array's null value before any size check or
        // casting.
        if (arrType.isNull(object)) {
            return structArrType.nullValue();
        }
        // Assumes the destination's inner type is a StructSILType; any other inner type fails here
        // with ClassCastException.
        @SuppressWarnings("unchecked")
        StructSILType<List<Object>> structType = (StructSILType<List<Object>>) structArrType.getInnerType();

        Set<String> fieldNames = structType.getFieldNames();

        // The element count must be a whole multiple of the field count: 6 elements for 2 fields
        // passes, 5 throws since 5 % 2 is 1; an empty array passes and yields no structures, and a
        // structure with zero fields makes the modulo throw ArithmeticException.
        if (object.size() % fieldNames.size() != 0) {
            String msg = String
                .format(
                        "Cannot convert array %s to array of structure %s. Array should have number of elements multiple of number of fields in the structure",
                        arrType.stringify(object), structType.getName());
            LOG.debug(msg);
            throw new IncompatibleValueException(msg);
        }
        
        @SuppressWarnings("rawtypes")
        List<Caster> casters = getCasters(structType);
        Iterator<S> iterator = object.iterator();
        List<List<Object>> arrayOfStructs = new ArrayList<List<Object>>();
        // Each pass consumes exactly as many elements as there are casters, and the multiple check
        // above ensures next() never runs past the end.
        while (iterator.hasNext()) {
            arrayOfStructs.add(getNextStruct(iterator, casters));    
        }
        
        return new GenericArraySILObject<List<Object>>(arrayOfStructs);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private List<Object> getNextStruct(Iterator<S> iterator, List<Caster> casters) {
        List<Object> structObj = new ArrayList<Object>();
        for (Caster caster : casters) {
            structObj.add(caster.cast(iterator.next()));
        }
        return structObj;
    }

    @SuppressWarnings("rawtypes")
    private List<Caster> getCasters(StructSILType<List<Object>> structType) {
        List<Caster> casters = new ArrayList<Caster>();
        for (String fieldName : structType.getFieldNames()) {
            SILType fieldType = structType.getFieldType(fieldName);
            Caster caster = arrType.getInnerType().casterTo(fieldType);
            if (caster == null) {
                String msg = String
                    .format("Cannot cast %s to %s for field %s", arrType.getInnerType().getName(),
                            fieldType.getName(), fieldName);
                LOG.debug(msg);
                throw new IncompatibleValueException(msg);
            }
            casters.add(caster);
        }
        return casters;
    }
}
