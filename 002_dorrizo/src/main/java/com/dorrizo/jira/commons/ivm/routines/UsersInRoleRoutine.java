/*
 * Lists the keys of users assigned to a named project role in one project. executeRoutine checks
 * the project key and role name, then resolves the project and the role. It reads the role's
 * actors for that project and collects their application users into a set. It then emits each
 * user's key. Invalid input returns an empty array with an error log.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleActors;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UsersInRoleRoutine extends AbstractRoutine<KeyableArraySILObject<MutableString>>
{
   private static final Log LOG = LogFactory.getLog(UsersInRoleRoutine.class);
   /**
    * Parameters in order: project key, then role name.
    */
   private static SILType[] types = new SILType[] { TypeInst.STRING, TypeInst.STRING };
	
   public UsersInRoleRoutine(String name)
   {
      super(name, types);
   }

   protected SILValue<KeyableArraySILObject<MutableString>> executeRoutine(SILContext ctx, List<SILValue> params) {
      // The empty result shared by all early exits.
      SILValue<KeyableArraySILObject<MutableString>> ret = SILValueFactory.stringArray();
      String projectKey = StringUtils.trim(params.get(0).toStringValue());
      if(projectKey == null)
      {
         String msg = "Empty project provided.";
         LOG.error(msg);
         return ret;
      }
      String projectRoleKey = StringUtils.trim(params.get(1).toStringValue());
      if(projectRoleKey == null)
      {
         String msg = "Empty project role provided.";
         LOG.error(msg);
         return ret;
      }
      Project p = JiraManagers.getProjectManager().getProjectObjByKey(projectKey);
      if(p == null)
      {
         String msg = String.format("Project >>%s<< does not exist.", projectKey);
         LOG.error(msg);
         return ret;
      }
      ProjectRoleManager prjRoleManager = JiraManagers.getProjectRoleManager();
      // The role is resolved by its name alone and is tied to project p only through the actor
      // lookup below.
      ProjectRole projectRole = prjRoleManager.getProjectRole(projectRoleKey);
      if(projectRole == null)
      {
         String msg = String.format("Project role >>%s<< does not exist.", projectRoleKey);
         LOG.error(msg);
         return ret;
      }
      // The set collapses repeated users so each key appears once; the output order follows
      // HashSet iteration and is not fixed.
      HashSet<ApplicationUser> users = new HashSet<ApplicationUser>();
      ProjectRoleActors pra = prjRoleManager.getProjectRoleActors(projectRole, p);
      // Null actors leave the set empty, which yields an empty array.
      if(pra != null)
      {
         for(ApplicationUser u : pra.getApplicationUsers())
         {
            users.add(u);
         }
      }
      Collection<String> usernames = new ArrayList<String>();
      for(ApplicationUser user : users)
      {
      	// Keys, not user names, are returned, as in the group-membership listing.
      	usernames.add(user.getKey());
      }
      return SILValueFactory.stringArray(usernames);
   }

   public String getParams()
   {
      // Parameter list text; keep it in step with the types array.
      return "(project, role)";
   }

   public SILType<KeyableArraySILObject<MutableString>> getReturnType()
   {
      return TypeInst.STRING_ARR;
   }
}
