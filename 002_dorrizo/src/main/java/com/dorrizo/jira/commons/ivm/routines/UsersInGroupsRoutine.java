/*
 * Returns the keys of users who belong to every listed group that exists. executeRoutine walks the
 * group names, seeding a collection with the first existing group's members. It then narrows that
 * collection to the members of each later group. Finally it turns the remaining users into
 * application users and emits their keys. Blank and unknown group names are skipped rather than
 * failing the call.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.crowd.embedded.api.User;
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

public class UsersInGroupsRoutine extends AbstractRoutine<KeyableArraySILObject<MutableString>>
{
   private static final Log LOG = LogFactory.getLog(UsersInGroupsRoutine.class);
   private static SILType[] types = new SILType[]{TypeInst.STRING_ARR};

   public UsersInGroupsRoutine(String name)
   {
      super(name, types, false);
   }

   protected SILValue<KeyableArraySILObject<MutableString>> executeRoutine(SILContext ctx, List<SILValue> params)
   {
      SILValue<?> param = params.get(0);
      List<String> groups = param.toStringArray();
      SILValue<KeyableArraySILObject<MutableString>> ret = SILValueFactory.stringArray();
      // A null or empty list ends with an empty array and an error log.
      if(groups == null || groups.size() == 0)
      {
         LOG.error("No groups specified.");
         return ret;
      }
      // Holds the running intersection; it stays empty until the first existing group fills it.
      Collection<User> users = new ArrayList<User>();
      // users must belong to every existing group; the first one seeds the set
      boolean first = true;
      for(String group : groups)
      {
         // Only this blank test uses the trimmed value; the existence check and member lookup
         // below receive the name as given.
         if(StringUtils.trim(group) == null)
         {
            LOG.debug("Skipping null group");
            continue;
         }
         if(!JiraManagers.getUserGroupManager().groupExists(group))
         {
            if(LOG.isDebugEnabled())
            {
               LOG.debug(String.format("Group >>%s<< does not exist. Skipping.", group));
            }
            continue;
         }
         // Example: groups A {x, y} then B {y, z} leave {y}; if no listed group exists, nothing is
         // ever added and the result is empty.
         Collection<User> currentUsers = JiraManagers.getUserGroupManager().getUsersInGroup(group);
         if(first)
         {
            users.addAll(currentUsers);
            first = false;
         }
         else
         {
            // retainAll keeps only the users also present in currentUsers, using User equality.
            users.retainAll(currentUsers);
         }
      }
      Collection<String> usernames = new ArrayList<String>();
      for(User u : users)
      {
        // Users that do not resolve to an application user are dropped, and keys rather than names
        // go into the result.
        ApplicationUser appUser = UserHelper.toUserObject(u.getName());
        if(appUser != null)
        {
          usernames.add(appUser.getKey());
        }
      }
      return SILValueFactory.stringArray(usernames);
   }

 @Override
 public String getParams()
 {
   return "(groups)";
 }

 @Override
 public SILType<KeyableArraySILObject<MutableString>> getReturnType()
 {
    return TypeInst.STRING_ARR;
 }
}
