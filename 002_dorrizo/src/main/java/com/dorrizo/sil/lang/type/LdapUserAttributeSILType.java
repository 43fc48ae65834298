/*
 * Defines a SIL struct type named JLdapUserAttribute with a "name" string field and a "value"
 * string-array field. It is created lazily as a singleton, registering itself with TypeInst on
 * first creation. from() turns one attribute key and its string values into a struct value for
 * that type.
 */
package com.dorrizo.sil.lang.type;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.StructSILType;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LdapUserAttributeSILType extends DefaultStructSILType {

    public static final String NAME = "JLdapUserAttribute";

    /**
     * LinkedHashMap keeps the field order name then value, as passed to the struct constructor.
     */
    private static final Map<String, SILType> FIELDS = new LinkedHashMap<String, SILType>();

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile LdapUserAttributeSILType INSTANCE = null;

    static {
        FIELDS.put("name", TypeInst.STRING);
        FIELDS.put("value", TypeInst.STRING_ARR);
    }

    private LdapUserAttributeSILType() {
        super(NAME, FIELDS);
    }

    public static LdapUserAttributeSILType getInstance() {
        if (INSTANCE == null)
            synchronized (LdapUserAttributeSILType.class) {
                if (INSTANCE == null) {
                    // Registration happens inside the lock, so the type is registered exactly
                    // once, together with its creation.
                    INSTANCE = new LdapUserAttributeSILType();
                    //Auto register
                    TypeInst.registerStatic(INSTANCE.getBaseTypeId(), INSTANCE);
                }
            }
        return INSTANCE;
    }

    public static List<Object> from(String attributeKey, List<String> attribute) {
        // Uses INSTANCE directly, so getInstance must already have run, or INSTANCE is null and
        // this call throws.
        StructSILType.StructValueBuilder<List<Object>> builder = INSTANCE.builder();
        builder.field("name", new MutableString(attributeKey));

        // A null or empty value list is stored as the string-array type's null value rather than
        // as an empty array.
        if (attribute == null || attribute.isEmpty())
            return builder.field("value", TypeInst.STRING_ARR.nullValue()).value();
        else
            return builder.field("value", SILValueFactory.stringArray(attribute).getObject()).value();
    }

}
