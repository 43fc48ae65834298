/*
 * Defines the SIL struct type JUser as a singleton with four string fields: key, username,
 * displayname and email.
 */
package com.dorrizo.jira.commons.ivm;

import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.DefaultStructSILType;
import com.dorrizo.sil.lang.type.TypeInst;

import java.util.LinkedHashMap;
import java.util.Map;

public class UserSILType extends DefaultStructSILType {
    public static final String NAME = "JUser";

    private static final Map<String, SILType> FIELDS;
    public static final UserSILType INSTANCE;

    static {
        // FIELDS must be filled before INSTANCE is created, because the constructor passes it to
        // the superclass; LinkedHashMap keeps the declared field order.
        FIELDS = new LinkedHashMap<String, SILType>();
        FIELDS.put("key", TypeInst.STRING);
        FIELDS.put("username", TypeInst.STRING);
        FIELDS.put("displayname", TypeInst.STRING);
        FIELDS.put("email", TypeInst.STRING);
        INSTANCE = new UserSILType();
    }

    public static UserSILType getInstance() {
        return INSTANCE;
    }

    private UserSILType() {
        super(NAME, FIELDS);
    }
}
