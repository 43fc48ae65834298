/*
 * Implements a script routine that reports the change history of one issue field as a flat string
 * array of alternating timestamp and value entries. executeRoutine checks the issue key and field
 * name, then loads the issue and its change items for that field. createReturnValue sorts those
 * items and lays out the pairs. Any failed step yields an empty array.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.dorrizo.common.util.DateUtils;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FieldHistoryRoutine extends AbstractRoutine<KeyableArraySILObject<MutableString>> {

    private static final Log LOG = LogFactory.getLog(FieldHistoryRoutine.class);

    /**
     * Issue key and field name, both read as strings and trimmed before use.
     */
    private static SILType[] types = { TypeInst.STRING, TypeInst.STRING };

    public FieldHistoryRoutine(final String name) {
        super(name, types, false);
    }

    @Override
    protected SILValue<KeyableArraySILObject<MutableString>> executeRoutine(final SILContext ctx, final List<SILValue> params) {
        String issueKey = StringUtils.trim(params.get(0).toStringValue());
        if (issueKey == null) {
            LOG.error("History: Issue Key is NULL");
            return SILValueFactory.stringArray();
        }

        String fieldName = StringUtils.trim(params.get(1).toStringValue());
        if (fieldName == null) {
            LOG.error("History: Field name is NULL");
            return SILValueFactory.stringArray();
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("History: Issue key >>%s<<, Field name >>%s<<", issueKey, fieldName));
        }

        IssueManager issueManager = JiraManagers.getIssueManager();
        Issue issue = issueManager.getIssueObject(issueKey);
        if (issue == null) {
            LOG.error(String.format("History: Could not find issue >>%s<<", issueKey));
            return SILValueFactory.stringArray();
        }

        // Items come back for the named field only; the list is handed on as-is and sorted in
        // place below.
        List<ChangeItemBean> hst = JiraManagers.getChangeHistoryManager().getChangeItemsForField(issue, fieldName);

        return createReturnValue(hst, issue);
    }

    /**
     * Output pairs start with the issue creation time and the value before the first change, then
     * each change's time and the value after it. An issue with two changes gives six entries, e.g.
     * [created, A, t1, B, t2, C]. With no history the array is empty, without even the creation
     * date.
     */
    private SILValue<KeyableArraySILObject<MutableString>> createReturnValue(final List<ChangeItemBean> hst, final Issue issue) {
        Collection<String> values = new ArrayList<String>();

        if (hst != null && hst.size() > 0) {
            Collections.sort(hst, new Comparator<ChangeItemBean>() {
                @Override
                public int compare(final ChangeItemBean o1, final ChangeItemBean o2) {
                    // Ascending by change time, so the first item supplies the original value and
                    // the pairs come out oldest first.
                    return o1.getCreated().compareTo(o2.getCreated());
                }
            });

            // Times are formatted in the JVM default time zone as yyyy-MM-dd HH:mm:ss.
            values.add(DateUtils.formatDate(issue.getCreated(), TimeZone.getDefault(), "yyyy-MM-dd HH:mm:ss"));
            // Raw values (from/to) are preferred, falling back to the display strings when the raw
            // value is null.
            values.add(hst.get(0).getFrom() != null ? hst.get(0).getFrom() : hst.get(0).getFromString());
            for (ChangeItemBean cib : hst) {
                values.add(DateUtils.formatDate(cib.getCreated(), TimeZone.getDefault(), "yyyy-MM-dd HH:mm:ss"));
                values.add(cib.getTo() != null ? cib.getTo() : cib.getToString());
            }
        }

        return SILValueFactory.stringArray(values);
    }

    @Override
    public String getParams() {
        return "(key, history_field_name)";
    }

    @Override
    public SILType<KeyableArraySILObject<MutableString>> getReturnType() {
        return TypeInst.STRING_ARR;
    }
}
