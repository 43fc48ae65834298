/*
 * Tests whether a user holds a named project role in a given project. executeRoutine checks its
 * three string arguments in order, then resolves the user, the project and the role. Only when all
 * three exist does it ask the project role manager for the answer. Each missing or unknown input
 * logs an error and returns the prepared false value. A caller therefore cannot tell a failed
 * lookup from a user who simply lacks the role.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.common.util.MutableBoolean;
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

public class UserInRoleRoutine extends AbstractRoutine<MutableBoolean> {
   private static final Log LOG = LogFactory.getLog(UserInRoleRoutine.class);
   /**
    * Parameters in order: user name, project key, role name.
    */
   private static SILType[] types = new SILType[] { TypeInst.STRING, TypeInst.STRING, TypeInst.STRING };
	
   public UserInRoleRoutine(String name)
   {
      // Uses the two-argument super constructor, unlike the routines here that pass false as a
      // third argument.
      super(name, types);
   }

   protected SILValue<MutableBoolean> executeRoutine(SILContext ctx, List<SILValue> params) {
      // The one false result that every early exit below returns.
      SILValue<MutableBoolean> ret = SILValueFactory.bool(false);
      // Each argument is trimmed, and the trimmed value is what the later lookups receive.
      String userName = StringUtils.trim(params.get(0).toStringValue());
      if(userName == null)
      {
         String msg = "Empty user provided.";
         LOG.error(msg);
         return ret;
      }
      String projectKey = StringUtils.trim(params.get(1).toStringValue());
      if(projectKey == null)
      {
         String msg = "Empty project provided.";
         LOG.error(msg);
         return ret;
      }
      String projectRoleKey = StringUtils.trim(params.get(2).toStringValue());
      if(projectRoleKey == null)
      {
         String msg = "Empty project role provided.";
         LOG.error(msg);
         return ret;
      }
        
      ApplicationUser user = UserHelper.toUserObject(userName);
      if(user == null)
      {
         String msg = String.format("User >>%s<< does not exist.", userName);
         LOG.error(msg);
         return ret;
      }
      
      // The project is found by its key, not by its name.
      Project p = JiraManagers.getProjectManager().getProjectObjByKey(projectKey);
      if(p == null)
      {
         String msg = String.format("Project >>%s<< does not exist.", projectKey);
         LOG.error(msg);
         return ret;
      }
      ProjectRoleManager prjRoleManager = JiraManagers.getProjectRoleManager();
      // The role is looked up from the third argument's text alone, with no project involved yet.
      ProjectRole projectRole = prjRoleManager.getProjectRole(projectRoleKey);
      if(projectRole == null)
      {
         String msg = String.format("Project role >>%s<< does not exist.", projectRoleKey);
         LOG.error(msg);
         return ret;
      }
      
      // Membership is checked only within project p; holding the same role in another project does
      // not count.
      return SILValueFactory.bool(prjRoleManager.isUserInProjectRole(user, projectRole, p));
   }

 @Override
 public String getParams() {
   return "(user, project, role)";
 }

 @Override
 public SILType<MutableBoolean> getReturnType() {
   return TypeInst.BOOLEAN;
 }
}
