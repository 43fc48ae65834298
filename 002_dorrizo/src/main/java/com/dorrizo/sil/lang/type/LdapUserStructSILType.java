/*
 * Defines a SIL struct type named JLdapUserStruct holding a "DN" string and an "attributes" array
 * of JLdapUserAttribute structs, built as a lazily created, self-registering singleton. Its static
 * initializer calls LdapUserAttributeSILType.getInstance(), so loading this class also creates and
 * registers the attribute type. from() converts an LDAPUser into a struct value, building one
 * attribute struct per key and an index map for looking them up by name.
 */
package com.dorrizo.sil.lang.type;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.sil.lang.ArraySILType;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.StructSILType;
import com.dorrizo.sil.lang.type.obj.GenericArraySILObject;
import com.dorrizo.sil.ldap.LDAPUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LdapUserStructSILType extends DefaultStructSILType {

    public static final String NAME = "JLdapUserStruct";

    private static final Map<String, SILType> FIELDS = new LinkedHashMap<String, SILType>();

    private static volatile LdapUserStructSILType INSTANCE = null;

    static {
        FIELDS.put("DN", TypeInst.STRING);
        // Creating the attribute type here also satisfies the precondition of
        // LdapUserAttributeSILType.from, which uses its singleton directly.
        FIELDS.put("attributes", (SILType) TypeInst.staticArrayOf(LdapUserAttributeSILType.getInstance()));
    }

    public static LdapUserStructSILType getInstance() {
        if (INSTANCE == null)
            synchronized (LdapUserStructSILType.class) {
                if (INSTANCE == null) {
                    INSTANCE = new LdapUserStructSILType();
                    //Auto register
                    TypeInst.registerStatic(INSTANCE.getBaseTypeId(), INSTANCE);
                }
            }
        return INSTANCE;
    }

    private LdapUserStructSILType() {
        super(NAME, FIELDS);
    }

    public static List<Object> from(LDAPUser user) {
        // Also relies on getInstance having been called first. A null user throws a
        // NullPointerException at getDN.
        StructSILType.StructValueBuilder<List<Object>> builder = INSTANCE.builder();
        builder.field("DN", new MutableString(user.getDN()));

        //Process attributes now
        Set<String> attributeKeys = user.getAllAttributeKeys();
        ArraySILType<KeyableArraySILObject<List<Object>>, List<Object>> attributesType =
                TypeInst.staticArrayOf(LdapUserAttributeSILType.getInstance());

        // A user without attribute keys gets the array type's null value instead of an empty
        // array.
        if (attributeKeys == null || attributeKeys.isEmpty()) {
            return builder.field("attributes", attributesType.nullValue()).value();
        } else {
            // Maps each attribute name to a one-element index array giving its position in
            // transformedAttributes. For example, iterating keys cn then mail gives cn→[0] and
            // mail→[1]; positions follow the key set's iteration order.
            Map<String, int[]> arrayKeys = new HashMap<String, int[]>();
            List<List<Object>> transformedAttributes = new ArrayList<List<Object>>();

            //Prepare attributes for array building
            int index = 0;
            for (String attributeKey : attributeKeys) {
                List<String> attribute = user.getAttribute(attributeKey);
                transformedAttributes.add(LdapUserAttributeSILType.from(attributeKey, attribute));

                // The index is recorded and incremented only after the element is added, so each
                // key always points at its own struct.
                arrayKeys.put(attributeKey, new int[]{index++});
            }

            return builder.field("attributes", new GenericArraySILObject<List<Object>>(transformedAttributes, arrayKeys)).value();
        }
    }
}
