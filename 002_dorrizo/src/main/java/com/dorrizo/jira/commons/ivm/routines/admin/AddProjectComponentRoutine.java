/*
 * Creates a component in the project given by key, using a name, description, lead and an
 * unassigned flag. It returns true when the project component manager's create call succeeds and
 * false if that call throws. A missing key, an unknown project or a missing name raises
 * SILException instead.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Custom function that adds a component to a project
 */
public class AddProjectComponentRoutine extends AbstractRoutine<MutableBoolean> {
    private static final Log LOG = LogFactory.getLog(AddProjectComponentRoutine.class);

    private static final SILType<MutableBoolean> RET_TYPE = TypeInst.BOOLEAN;
    /**
     * There is a single signature, so all five arguments are required on every call.
     */
    private static final SILType[] TYPES = new SILType[] {
            TypeInst.STRING,    // jira project key
            TypeInst.STRING,    // project component name
            TypeInst.STRING,    // description
            TypeInst.STRING,    // lead
            TypeInst.BOOLEAN    // isUnassigned
    };

    public AddProjectComponentRoutine(String name) {
        super(name, TYPES);
    }

    @Override
    protected SILValue<MutableBoolean> executeRoutine(SILContext context, List<SILValue> params) {
        String key = StringUtils.trim(params.get(0).toStringValue());

        if (key == null) {
            String msg = "Null key provided for the project. Doesn't work like that!";
            LOG.error(msg);
            throw new SILException(msg);
        }

        Project prj = JiraManagers.getProjectManager().getProjectObjByKey(key);

        if (prj == null) {
            String msg = String.format("Project key '%s' does not represent a project.!", key);
            LOG.error(msg);
            throw new SILException(msg);
        }

        String name = StringUtils.trim(params.get(1).toStringValue());
        
        if (name == null) {
            String msg = String.format("Component name cannot be null (project %s, adding new component) ", key);
            LOG.error(msg);
            throw new SILException(msg);
        }

        // The description is passed through untrimmed and may be null. Only the key, name and lead
        // are trimmed.
        String description = params.get(2).toStringValue();
        String lead = StringUtils.trim(params.get(3).toStringValue());
        boolean isUnassigned = params.get(4).toBoolValue();
        
        try {
            // The numeric assignee type is chosen in order. The flag wins with 3; otherwise a
            // non-null lead gives 1 and a null lead gives 0. For example, flag false with a lead
            // gives 1, and flag true with a lead still gives 3.
            ComponentAccessor.getProjectComponentManager().create(name,
                    description, lead, isUnassigned ? 3L : (lead != null ? 1L : 0L), prj.getId());
        } catch (Exception e) {
            LOG.error("Could not create component.", e);
            return SILValueFactory.bool(false);
        }

        return SILValueFactory.bool(true);
    }

    @Override
    public SILType<MutableBoolean> getReturnType() {
        return RET_TYPE;
    }

    @Override
    public String getParams() {
        return "(pkey, compname, compdesc, complead, defaultIsUnassigned)";
    }
}
