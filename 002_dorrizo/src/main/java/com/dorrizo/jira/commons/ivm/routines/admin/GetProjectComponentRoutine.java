/*
 * Implements a script routine that takes a project key and a component name and returns the
 * matching project component as a struct of id, name, description and lead. executeRoutine trims
 * both strings, validates them, resolves the project by its exact key, then asks the project
 * component manager for the component by name within that project's id. Each failure (a null
 * argument, an unknown project, a missing component) is logged at error level and raised as a
 * SILException, so the script gets an error rather than an empty struct.
 */
package com.dorrizo.jira.commons.ivm.routines.admin;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.ivm.ComponentSILType;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.StructSILType;
import com.dorrizo.sil.lang.type.DefaultStructSILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetProjectComponentRoutine extends AbstractRoutine<List<Object>> {

    /**
     * Two string parameters, in order: the project key, then the component name.
     */
    private static SILType[] types = { TypeInst.STRING, TypeInst.STRING };
    private DefaultStructSILType RET_TYPE = ComponentSILType.getInstance();
    private static final Log LOG = LogFactory.getLog(GetProjectComponentRoutine.class);

    public GetProjectComponentRoutine(String name) {
        super(name, types, false);
    }

    @Override
    protected SILValue<List<Object>> executeRoutine(SILContext silContext, List<SILValue> list) {
        // The trimmed values are checked for null by validateParams before any lookup takes place.
        String projectKey = StringUtils.trim(list.get(0).toStringValue());
        String componentName = StringUtils.trim(list.get(1).toStringValue());

        validateParams(projectKey, componentName);

        // An exact-key lookup; a null result stops the routine here with an error.
        Project project = JiraManagers.getProjectManager().getProjectObjByKey(projectKey);
        if (project == null) {
            String msg = String.format("Project not found for key '%s' ", projectKey);
            LOG.error(msg);
            throw new SILException(msg);
        }

        // The search is scoped by project id, so a component with the same name in another project
        // is never returned.
        ProjectComponent projectComponent = ComponentAccessor.getProjectComponentManager().findByComponentName(project.getId(), componentName);
        if (projectComponent == null) {
            String msg = String.format("Project component is null!");
            LOG.error(msg);
            throw new SILException(msg);
        }

        // Builds the struct against RET_TYPE, filling id, name, description and lead from the
        // component that was found.
        StructSILType.StructValueBuilder<List<Object>> builder = RET_TYPE.builder();
        List<Object> componentStruct = builder
                .field("id", SILValueFactory.number(projectComponent.getId()).getObject())
                .field("name", SILValueFactory.string(projectComponent.getName()).getObject())
                .field("description", SILValueFactory.string(projectComponent.getDescription()).getObject())
                .field("lead", SILValueFactory.string(projectComponent.getLead()).getObject())
                .value();

        return SILValueFactory.struct(RET_TYPE, componentStruct);
    }

    /**
     * The key is checked before the name, so when both are null the error reports the key.
     */
    private void validateParams(String projectKey, String componentName) {
        if (projectKey == null) {
            String msg = String.format("Null project key provided!");
            LOG.error(msg);
            throw new SILException(msg);
        }

        if (componentName == null) {
            String msg = String.format("Null component name provided!");
            LOG.error(msg);
            throw new SILException(msg);
        }
    }

    @Override
    public SILType<List<Object>> getReturnType() {
        return RET_TYPE;
    }

    @Override
    public String getParams() {
        return "(projectKey, componentName)";
    }
}
