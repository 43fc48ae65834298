/*
 * Lists the names of the project roles a user holds in one project. executeRoutine checks the
 * project key and user name, resolves the project and then the user. It then asks the project role
 * manager for that user's roles in the project and copies each role's name into a string array.
 * Any invalid input ends early with an empty array and an error log.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserRolesInProjectRoutine extends AbstractRoutine<KeyableArraySILObject<MutableString>>
{
   private static final Log LOG = LogFactory.getLog(UserRolesInProjectRoutine.class);
   /**
    * Parameters in order: project key, then user name, the reverse of the single-role membership
    * check.
    */
   private static SILType[] types = new SILType[] { TypeInst.STRING, TypeInst.STRING };
	
   public UserRolesInProjectRoutine(String name)
   {
      super(name, types);
   }

   protected SILValue<KeyableArraySILObject<MutableString>> executeRoutine(SILContext ctx, List<SILValue> params) {
      // The empty array returned on every early exit.
      SILValue<KeyableArraySILObject<MutableString>> ret = SILValueFactory.stringArray();
      String projectKey = StringUtils.trim(params.get(0).toStringValue());
      if(projectKey == null)
      {
         String msg = "Empty project provided.";
         LOG.error(msg);
         return ret;
      }
      String userName = StringUtils.trim(params.get(1).toStringValue());
      if(userName == null)
      {
         String msg = "Empty user name provided.";
         LOG.error(msg);
         return ret;
      }
      // The project is resolved before the user, so when both are wrong only the project error is
      // logged.
      Project p = JiraManagers.getProjectManager().getProjectObjByKey(projectKey);
      if(p == null)
      {
         String msg = String.format("Project >>%s<< does not exist.", projectKey);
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
      
      Collection<ProjectRole> projectRoles = JiraManagers.getProjectRoleManager().getProjectRoles(user, p);
      Collection<String> col = new ArrayList<String>();
      // A null collection from the manager is treated like having no roles and gives an empty
      // array.
      if(projectRoles != null)
      {
         for(ProjectRole pr : projectRoles)
         {
            // Role names, not role objects, go into the result, in the collection's iteration
            // order.
            col.add(pr.getName());
         }
      }
      return SILValueFactory.stringArray(col);
   }

 @Override
 public String getParams()
 {
   return "(project, user)";
 }

 @Override
 public SILType<KeyableArraySILObject<MutableString>> getReturnType()
 {
    return TypeInst.STRING_ARR;
 }
}
