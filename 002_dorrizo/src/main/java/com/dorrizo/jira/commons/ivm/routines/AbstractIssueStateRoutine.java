/*
 * Gives issue routines a shared entry point. executeRoutine takes an issue key and an optional
 * array of field names, and checks through the issue manager that the issue exists. It then
 * fetches the matching SILIssue from the context's variable resolver and hands it to the
 * subclass's doStackOperation. Subclasses supply doStackOperation and the return type, and
 * mapToSilList lets them return a map as a flat string array.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.issue.MutableIssue;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.jira.commons.ivm.IssueVariable;
import com.dorrizo.jira.commons.ivm.SILIssue;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Contains common utils for issue state routines.
 */
public abstract class AbstractIssueStateRoutine<T> extends AbstractRoutine<T> {

    private static final Log LOG = LogFactory.getLog(AbstractIssueStateRoutine.class);

    /**
     * Two accepted signatures: just the issue key, or the key followed by a string array of field
     * names.
     */
    private final static SILType[][] TYPES = {
        {TypeInst.STRING},
        {TypeInst.STRING, TypeInst.STRING_ARR}
    };

    public AbstractIssueStateRoutine(final String name) {
        super(name, TYPES, true);
    }

    @Override
    protected SILValue<T> executeRoutine(final SILContext ctx, final List<SILValue> params) {
        if (params == null) {
            final String msg = "Must have at least one parameter.";
            LOG.error(msg);
            throw new SILException(msg);
        }

        // The key is used as given, without trimming, both for the issue lookup and as the
        // variable name further down.
        String issueKey = params.get(0).toStringValue();
        final List<String> fields;
        // Fields stay null when only the key is passed, so doStackOperation must accept a null
        // list.
        if (params.size() == 2) {
            final SILValue<?> silFields = params.get(1);
            fields = silFields.toStringArray();
        } else {
            fields = null;
        }

        final MutableIssue issue = JiraManagers.getIssueManager().getIssueObject(issueKey);
        if (issue == null) {
            final String msg = String.format("Issue >>%s<< does not exist.", issueKey);
            LOG.error(msg);
            throw new SILException(msg);
        }

        // The issue is loaded only to confirm it exists. The object passed on comes from the
        // variable registered under the same key, cast to IssueVariable.
        return doStackOperation(ctx, ((IssueVariable) (ctx.getVariableResolver()
            .getVariable(issueKey))).getSilIssue(), fields);
    }

    protected abstract SILValue<T> doStackOperation(final SILContext ctx, final SILIssue issue, final List<String> fields);

    /**
     * Flattens the entries into alternating key and value slots, in the map's iteration order:
     * {a=1, b=2} becomes [a, 1, b, 2]. A null or empty map yields an empty string array.
     */
    protected SILValue<KeyableArraySILObject<MutableString>> mapToSilList(final Map<String, String> map) {
        SILValue<KeyableArraySILObject<MutableString>> ret = SILValueFactory.stringArray();
        if ((map == null) || (map.size() == 0)) {
            return ret;
        }
        final Collection<String> values = new ArrayList<String>();
        for (final Map.Entry<String, String> e : map.entrySet()) {
            values.add(e.getKey());
            values.add(e.getValue());
        }
        ret = SILValueFactory.stringArray(values);
        return ret;
    }

    @Override
    abstract public SILType<T> getReturnType();

    @Override
    public String getParams() {
        return "(issueKey [, fields])";
    }

}
