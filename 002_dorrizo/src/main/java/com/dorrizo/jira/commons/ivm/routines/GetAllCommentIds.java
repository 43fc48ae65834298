/*
 * Implements a script routine that lists the ids of all comments on an issue, oldest first, as a
 * number array. The issue is looked up by the key exactly as given. A missing issue or a null
 * comment list both return the empty array created up front.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.dorrizo.common.util.MutableDouble;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetAllCommentIds extends AbstractRoutine<KeyableArraySILObject<MutableDouble>> {

    private static final Log LOG = LogFactory.getLog(GetAllCommentIds.class);

    private static SILType[] types = { TypeInst.STRING };

    private static final SILType<KeyableArraySILObject<MutableDouble>> RETURN_TYPE = TypeInst.NUMBER_ARR;

    public GetAllCommentIds(final String name) {
        super(name, types);
    }

    @Override
    protected SILValue<KeyableArraySILObject<MutableDouble>> executeRoutine(final SILContext context, final List<SILValue> params) {
        // The key is passed on untrimmed, so surrounding spaces stay part of it.
        final String issueKey = params.get(0).toStringValue();
        final SILValue<KeyableArraySILObject<MutableDouble>> ret = SILValueFactory.numberArray();

        Issue issue = JiraManagers.getIssueManager().getIssueObject(issueKey);
        if (issue == null) {
            String msg = String.format("Issue >>%s<< does not exist.", issueKey);
            LOG.error(msg);
            return ret;
        }

        // The list returned here is reordered in place by the sort below.
        List<Comment> comments = JiraManagers.getCommentManager().getComments(issue);

        if (comments != null) {
            // sorted ascending by creation date
            Collections.sort(comments, new Comparator<Comment>() {
                @Override
                public int compare(final Comment o1, final Comment o2) {
                    return o1.getCreated().compareTo(o2.getCreated());
                }
            });
            // Ids are converted to Double because numberArray takes Double values. An empty
            // comment list gives an empty array, the same as no comments at all.
            List<Double> ids = new ArrayList<Double>();
            for (Comment c : comments) {
                ids.add(Double.valueOf(c.getId()));
            }

            return SILValueFactory.numberArray(ids);
        }
        return ret;
    }

    @Override
    public SILType<KeyableArraySILObject<MutableDouble>> getReturnType() {
        return RETURN_TYPE;
    }

    @Override
    public String getParams() {
        return "(key)";
    }
}
