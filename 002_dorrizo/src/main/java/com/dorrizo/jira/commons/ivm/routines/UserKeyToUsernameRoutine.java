/*
 * Maps a user key to that user's name through Jira's user manager. A key with no matching user
 * returns the factory's no-argument string value instead of an error. That miss is logged only at
 * debug level.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserKeyToUsernameRoutine extends AbstractRoutine<MutableString>
{
  private static final Log LOG = LogFactory.getLog(UserKeyToUsernameRoutine.class);
  private static final SILType[] TYPES = new SILType[] {TypeInst.STRING};

  /**
   * Constructor.
   *
   * @param name The routine name.
   */
  public UserKeyToUsernameRoutine(String name)
  {
    super(name, TYPES, false);
  }

  protected SILValue<MutableString> executeRoutine(SILContext ctx, List<SILValue> params)
  {
    // The key is used exactly as given, with no trimming and no null check.
    String userKey = params.get(0).toStringValue();

    ApplicationUser user = JiraManagers.getUserManager().getUserByKey(userKey);

    if (user != null)
    {
      return SILValueFactory.string(user.getName());
    }
  
    // The guard skips building the message when debug logging is off.
    if (LOG.isDebugEnabled())
    {
      LOG.debug(String.format("No user with key %s", userKey));
    }
  
    // The same no-argument factory string that the reverse mapping returns on a miss.
    return SILValueFactory.string();
  }

  @Override
  public String getParams()
  {
    return "(userKey)";
  }

  @Override
  public SILType<MutableString> getReturnType()
  {
    return TypeInst.STRING;
  }

}
