/*
 * Script routine that returns the key of the user UserHelper reports as manager of the given
 * project. A blank project key, an unknown project or a project without such a user all give an
 * empty string, and only the first two are logged as errors.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.user.UserHelper;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProjectPMRoutine extends AbstractRoutine<MutableString> {

    private static final Log LOG = LogFactory.getLog(ProjectPMRoutine.class);
    
    private static SILType[] types = { TypeInst.STRING };
    
    public ProjectPMRoutine(String name) {
        super(name, types, false);
    }
    
    @Override
    protected SILValue<MutableString> executeRoutine(SILContext ctx,
            List<SILValue> params) {
        // Default result shared by every failure path.
        SILValue<MutableString> ret = SILValueFactory.string();
        String projectKey = StringUtils.trim(params.get(0).toStringValue());
        
        // An argument that trims to null is treated as no project given.
        if (projectKey == null) {
            String msg = "Empty project provided.";
            LOG.error(msg);
            return ret;
        }
        
        Project p = JiraManagers.getProjectManager().getProjectObjByKey(projectKey);
        if (p == null) {
            String msg = String.format("Project >>%s<< does not exist.", projectKey);
            LOG.error(msg);
            return ret;
        }
        
        ApplicationUser pm = UserHelper.getProjectManager(p);
        
        // Returns the user key, not a display name; a null manager falls back to the empty string
        // without a log entry.
        return ((pm != null) ? SILValueFactory.string(pm.getKey()) : ret); 
    }

    @Override
    public String getParams() {
        return "(project)";
    }

    @Override
    public SILType<MutableString> getReturnType() {
        return TypeInst.STRING;
    }

}
