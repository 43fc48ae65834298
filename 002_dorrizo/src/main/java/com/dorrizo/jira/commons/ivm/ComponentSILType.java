/*
 * Defines the SIL struct type JComponent with a numeric id and string name, description and lead.
 * The single instance is reachable both through the public INSTANCE field and through getInstance.
 */
package com.dorrizo.jira.commons.ivm;

import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.DefaultStructSILType;
import com.dorrizo.sil.lang.type.TypeInst;

import java.util.LinkedHashMap;
import java.util.Map;

public class ComponentSILType extends DefaultStructSILType
{
    public static final String NAME = "JComponent";

    /**
     * Insertion order is preserved, so the struct's fields follow the order of the puts below.
     */
    private static final Map<String, SILType> FIELDS = new LinkedHashMap<String, SILType>();
    public static final ComponentSILType INSTANCE;

    // The instance is created only after all fields are registered
    static
    {
        FIELDS.put("id", TypeInst.NUMBER);
        FIELDS.put("name", TypeInst.STRING);
        FIELDS.put("description", TypeInst.STRING);
        FIELDS.put("lead", TypeInst.STRING);
        INSTANCE = new ComponentSILType();
    }

    public static ComponentSILType getInstance()
    {
        return INSTANCE;
    }

    private ComponentSILType()
    {
        super(NAME, FIELDS);
    }
}
