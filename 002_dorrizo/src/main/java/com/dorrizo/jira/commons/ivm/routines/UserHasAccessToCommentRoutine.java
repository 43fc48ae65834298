/*
 * Answers whether a user would see a given comment. It loads the comment by id and asks the
 * comment manager for the comments on that comment's issue returned for the user. It then reports
 * whether the loaded comment is among them. Unlike the other routines here, bad input throws
 * SILException instead of returning a default value.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.user.ApplicationUser;
import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.jira.user.UserHelper;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserHasAccessToCommentRoutine
  extends AbstractRoutine<MutableBoolean>
{
  private static final Log LOG = LogFactory.getLog(UserHasAccessToCommentRoutine.class);
  /**
   * Parameters in order: user name, then numeric comment id.
   */
  private static SILType[] types = {TypeInst.STRING, TypeInst.NUMBER};
  
  public UserHasAccessToCommentRoutine(String name)
  {
    super(name, types, false);
  }
  
  protected SILValue<MutableBoolean> executeRoutine(SILContext context, List<SILValue> params)
  {
    ApplicationUser user = null;
    SILValue userParam = params.get(0);
    SILValue commentIdParam = params.get(1);
    // A null user argument is allowed and leaves user null, so the comment lookup below runs with
    // no user object.
    if (!userParam.isNull())
    {
      user = UserHelper.toUserObject(userParam.toStringValue());
      if (user == null)
      {
        String msg = String.format("Invalid username >>%s<<", userParam.toStringValue());
        LOG.error(msg);
        // A non-null name that resolves to no user is an error, not a silent false.
        throw new SILException(msg);
      }
    }
    // The number arrives as a double and is cast to long, which drops any fraction: 42.7 looks up
    // comment 42.
    Comment comment = JiraManagers.getCommentManager().getCommentById((long)commentIdParam.toDoubleValue());
    if (comment == null)
    {
      String msg = String.format("Null comment >>%s<<", Double.valueOf(commentIdParam.toDoubleValue()));
      LOG.error(msg);
      throw new SILException(msg);
    }
    List<Comment> listComments = JiraManagers.getCommentManager().getCommentsForUser(comment.getIssue(), user);
    // List.contains compares by equals, so the result depends on Comment equality between the
    // loaded comment and the list entries.
    return SILValueFactory.bool(listComments.contains(comment));
  }
  
  public SILType<MutableBoolean> getReturnType()
  {
    return TypeInst.BOOLEAN;
  }
  
  public String getParams()
  {
    return "(user,comment_id)";
  }
}
