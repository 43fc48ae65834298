/*
 * Maps a user name to that user's key through Jira's user manager, the reverse of the key-to-name
 * routine. An unknown name returns the factory's no-argument string value. The miss is logged only
 * when debug logging is on.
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

public class UsernameToUserKeyRoutine extends AbstractRoutine<MutableString>
{
  private static final Log LOG = LogFactory.getLog(UsernameToUserKeyRoutine.class);
  private static final SILType[] TYPES = new SILType[] {TypeInst.STRING};

  /**
   * Constructor.
   *
   * @param name The routine name.
   */
  public UsernameToUserKeyRoutine(String name)
  {
    super(name, TYPES, false);
  }

  protected SILValue<MutableString> executeRoutine(SILContext ctx, List<SILValue> params)
  {
    // The name is used exactly as given; without trimming, surrounding spaces become part of the
    // lookup.
    String username = params.get(0).toStringValue();

    ApplicationUser user = JiraManagers.getUserManager().getUserByName(username);

    if (user != null)
    {
      // Returns the key, not the name, so the result is what the key-to-name routine accepts as
      // input.
      return SILValueFactory.string(user.getKey());
    }

    // The guard avoids formatting the message when debug logging is off.
    if (LOG.isDebugEnabled())
    {
      LOG.debug(String.format("No user with username %s", username));
    }

    return SILValueFactory.string();
  }

  @Override
  public String getParams()
  {
    return "(username)";
  }

  @Override
  public SILType<MutableString> getReturnType()
  {
    return TypeInst.STRING;
  }

}
