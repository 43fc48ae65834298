/*
 * Builds the browse URL of an issue for SIL scripts. The URL is the "jira.baseurl" application
 * property, then "/browse/", then the issue's key. The argument is trimmed before the lookup, and
 * a key that matches no issue is logged and gives an empty string.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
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

public class GetIssueURLRoutine extends AbstractRoutine<MutableString> {
    private static final Log LOG = LogFactory.getLog(
        GetIssueURLRoutine.class);
    /**
     * One string parameter, the issue key.
     */
    private static final SILType[] types = new SILType[] {
            TypeInst.STRING
        };

    public GetIssueURLRoutine(String ns) {
        super(ns, types);
    }

    @Override
    protected SILValue<MutableString> executeRoutine(SILContext context,
        List<SILValue> params) {
        String issueKey = StringUtils.trim(params.get(0)
                                                 .toStringValue());

        Issue issue = JiraManagers.getIssueManager().getIssueObject(issueKey);

        if (issue == null) {
            LOG.error(String.format(">>%s<< is not a valid issue key", issueKey));

            // An unknown key gives an empty string, not a SIL error.
            return SILValueFactory.string();
        }

        // The key comes from the found issue, not the argument text. For example, key ABC-12 gives
        // "<base>/browse/ABC-12", where <base> is the property value joined exactly as stored.
        return SILValueFactory.string(ComponentAccessor.getApplicationProperties()
                                                       .getString("jira.baseurl") +
                "/browse/" + issue.getKey());
    }

    @Override
    public SILType<MutableString> getReturnType() {
        return TypeInst.STRING;
    }

    @Override
    public String getParams() {
        return "(issueKey)";
    }
}
