/*
 * Declares the struct type JProject with a fixed set of named, typed fields, exposed as one shared
 * instance through getInstance.
 */
package com.dorrizo.jira.commons.ivm;

import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.DefaultStructSILType;
import com.dorrizo.sil.lang.type.TypeInst;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProjectSILType extends DefaultStructSILType {

    public static final String NAME = "JProject";

    /**
     * A LinkedHashMap keeps the fields in the order they are put below.
     */
    private static final Map<String, SILType> FIELDS = new LinkedHashMap<String, SILType>();

    private static final ProjectSILType INSTANCE;

    static {
        FIELDS.put("id", TypeInst.NUMBER);
        FIELDS.put("key", TypeInst.STRING);
        FIELDS.put("name", TypeInst.STRING);
        FIELDS.put("description", TypeInst.STRING);
        FIELDS.put("lead", TypeInst.STRING);
        FIELDS.put("url", TypeInst.STRING);
        FIELDS.put("unassignedByDefault", TypeInst.BOOLEAN);
        FIELDS.put("avatarId", TypeInst.NUMBER);
        FIELDS.put("category", TypeInst.STRING);
        // Created last in the static block so the constructor receives the fully filled FIELDS
        // map.
        INSTANCE = new ProjectSILType();
    }

    public static ProjectSILType getInstance() {
        return INSTANCE;
    }


    private ProjectSILType() {
        super(NAME, FIELDS);
    }

}
