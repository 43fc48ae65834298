/*
 * Looks up the user named by the single argument and returns the names of that user's groups as a
 * string array. executeRoutine trims and checks the argument, then resolves the user. It hands the
 * resolved user to createRetVal, which builds the array. Every failure path logs an error and
 * returns an empty string array instead of throwing.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.jira.user.GroupHelper;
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

public class UserGroupsRoutine extends AbstractRoutine<KeyableArraySILObject<MutableString>>
{
   private static final Log LOG = LogFactory.getLog(UserGroupsRoutine.class);
   /**
    * One string parameter, the user name, read by params.get(0) in executeRoutine.
    */
   private static SILType[] types = new SILType[] {TypeInst.STRING};

   public UserGroupsRoutine(String name)
   {
      super(name, types, false);
   }

   protected SILValue<KeyableArraySILObject<MutableString>> executeRoutine(SILContext ctx, List<SILValue> params)
   {
     // Trimming happens before the null check, so a null result from trimming ends the call with
     // an empty array.
     String userName = StringUtils.trim(params.get(0).toStringValue());
      SILValue<KeyableArraySILObject<MutableString>> ret = SILValueFactory.stringArray();
      if(userName == null)
      {
           LOG.error("Empty username provided.");
           return ret;
      }
      // The lookup receives the trimmed name, so surrounding spaces in the argument do not reach
      // the user lookup.
      ApplicationUser u = UserHelper.toUserObject(userName);
      if(u == null)
      {
         LOG.error(String.format("User >>%s<< does not exist.", userName));
         return ret;
      }
      return createRetVal(u);
   }
   
   private SILValue<KeyableArraySILObject<MutableString>> createRetVal(ApplicationUser user)
   {
      // A null set from the helper yields an empty array, the same result as a user with no
      // groups.
      Set<Group> grps = GroupHelper.getUserGroups(user);
      if(grps != null)
      {
          Collection<String> groups = new ArrayList<String>();
         for(Group g : grps)
         {
            // Only each group's name is kept, in the order the set iterates.
            groups.add(g.getName());
         }
         return SILValueFactory.stringArray(groups);
      }
      return SILValueFactory.stringArray();
   }

 @Override
 public String getParams() {
   // Parameter list text for this routine; keep it in step with the types array.
   return "(user)";
 }

 @Override
 public SILType<KeyableArraySILObject<MutableString>> getReturnType()
 {
   return TypeInst.STRING_ARR;
 }

 
}
