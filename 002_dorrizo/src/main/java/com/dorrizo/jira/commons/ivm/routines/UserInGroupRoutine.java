/*
 * Checks whether a user belongs to one named group or to any group in a list. The two-row TYPES
 * table lets the first argument be either a string array or a string. executeRoutine branches on
 * the runtime type of that argument and delegates each single check to isUserInGroup. Every
 * missing or invalid input logs an error and yields false.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.user.GroupHelper;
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

public class UserInGroupRoutine extends AbstractRoutine<MutableBoolean>
{
   private static final Log LOG = LogFactory.getLog(UserInGroupRoutine.class);
   /**
    * Two accepted signatures, (string array, string) and (string, string); in both, the second
    * argument is the user.
    */
   private static final SILType[][] TYPES = new SILType[][] { {TypeInst.STRING_ARR, TypeInst.STRING}, {TypeInst.STRING, TypeInst.STRING}};
   
   public UserInGroupRoutine(String name)
   {
      super(name, TYPES, false);
   }
   
   protected SILValue<MutableBoolean> executeRoutine(SILContext ctx, List<SILValue> params)
   {
      // The user comes from the second parameter, after the group or groups.
      String userName = StringUtils.trim(params.get(1).toStringValue());
      if(userName == null)
      {
         LOG.error("Empty user name or key provided.");
         return SILValueFactory.bool(false);
      }
      SILValue<?> firstElement = params.get(0);
      // An identity comparison with TypeInst.STRING picks the branch; any other type, including
      // the string array, takes the list path.
      if (firstElement.getType() == TypeInst.STRING)
      {
         String groupName = StringUtils.trim(params.get(0).toStringValue());
         if(groupName == null)
         {
            LOG.error("Empty group provided.");
            return SILValueFactory.bool(false);
         }
         return SILValueFactory.bool(isUserInGroup(groupName, userName));
      }
      else
      {
         // List entries are passed to the lookup untrimmed, unlike the single-group path.
         List<String> groups = firstElement.toStringArray();
         if ((groups == null) || (groups.size() == 0))
         {
           LOG.error("No groups specified.");
           return SILValueFactory.bool(false);
         }
     
         // Stops at the first group the user belongs to: for ["a","b"] with membership only in
         // "b", the loop makes two checks and returns true.
         for (String group : groups) {
           if (isUserInGroup(group, userName)) {
             return SILValueFactory.bool(true);
           }
         }
         return SILValueFactory.bool(false);
      }
   }
   
   /**
    * Resolves both the group and the user on each call, so the list path repeats the user lookup
    * once per group; a missing group or user counts as not a member.
    */
   private boolean isUserInGroup(String grp, String usr)
   {
      Group group = GroupHelper.getGroup(grp);
      ApplicationUser user = UserHelper.toUserObject(usr);
      return (group != null && user != null && GroupHelper.isUserInGroup(user, group));
   }

  public String getParams()
   {
      return "(group, user)";
   }
   
   public SILType<MutableBoolean> getReturnType()
   {
      return TypeInst.BOOLEAN;
   }
}
