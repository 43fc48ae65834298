/*
 * Script routine that returns the keys of the projects led by a given user. It resolves the user,
 * asks UserHelper for that user's projects, keeps only those whose project lead equals the user,
 * and returns their keys; an unknown user is logged and yields an empty array, as does a null
 * project set.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.user.UserHelper;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProjectsForProjectManagerRoutine extends AbstractRoutine<KeyableArraySILObject<MutableString>> {
    
    private static final Log LOG = LogFactory.getLog(ProjectsForProjectManagerRoutine.class);
    
    private static SILType[] types = { TypeInst.STRING };
    
    public ProjectsForProjectManagerRoutine(String name) {
        super(name, types, false);
    }
    
    @Override
    protected SILValue<KeyableArraySILObject<MutableString>> executeRoutine(SILContext ctx,
            List<SILValue> params) {
        
        String username = StringUtils.trim(params.get(0).toStringValue());        
        SILValue<KeyableArraySILObject<MutableString>> ret = SILValueFactory.stringArray();
        
        ApplicationUser user = UserHelper.toUserObject(username);
        if (user == null) {
            String msg = String.format("User >>%s<< does not exist.", username);
            LOG.error(msg);
            return ret;
        }
        
        // The helper's set is filtered again here, so a project is returned only when its lead is
        // this exact user, whatever else the helper included.
        Set<Project> prjList = UserHelper.getProjectsForProjectManager(user);
        if (prjList != null) {
            Collection<String> projects = new ArrayList<String>();      
            for (Project p : prjList) {
                // The null check comes first so projects without a lead are skipped rather than
                // compared.
                if (p.getProjectLead() != null && p.getProjectLead().equals(user)) {
                    projects.add(p.getKey());
                }
            }
            
            return SILValueFactory.stringArray(projects);        
        } else {
            // Null from the helper gives the same empty array as an unknown user, but with no log
            // entry.
            return ret;
        }
    }

    @Override
    public String getParams() {
        return "(user)";
    }

    @Override
    public SILType<KeyableArraySILObject<MutableString>> getReturnType() {
        return TypeInst.STRING_ARR;
    }

}
