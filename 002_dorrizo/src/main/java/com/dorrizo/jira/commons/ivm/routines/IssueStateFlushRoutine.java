/*
 * Empties the issue state stack of a named issue for a SIL script. executeRoutine first uses the
 * issue manager to check that the key names a real issue and throws a SILException if it does not.
 * It then gets the issue variable for that key from the script's variable resolver, wraps its SIL
 * issue in an IssueStateStack and calls flush. The result is the no-argument string value.
 */
package com.dorrizo.jira.commons.ivm.routines;

import com.atlassian.jira.issue.MutableIssue;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.jira.commons.ivm.IssueVariable;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.commons.stack.IssueStateStack;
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

/**
 * Flushes current stack
 *
 */
public class IssueStateFlushRoutine extends
		AbstractRoutine<MutableString> {

    private static final Log LOG = LogFactory.getLog(IssueStateFlushRoutine.class);

	private static final SILType[] TYPES = new SILType[] { TypeInst.STRING };

	public IssueStateFlushRoutine(String name) {
		super(name, TYPES, true);
	}

	@Override
	protected SILValue<MutableString> executeRoutine(
			SILContext ctx, List<SILValue> params) {

		// Position in the params map must be on the positions as declared by 
		// the getParams() method
		final String issueKey = params.get(0).toStringValue();
		// This lookup only checks that the issue exists; the stack itself is built from the
		// script's issue variable below.
		final MutableIssue issue = JiraManagers.getIssueManager()
				.getIssueObject(issueKey);
		
		if (issue == null) {
			final String msg = String.format(
					"Issue >>%s<< does not exist.",
					issueKey);
            LOG.error(msg);

            throw new SILException(msg);
		}

        // The resolver must return an IssueVariable for this key, or the cast throws a
        // ClassCastException.
        final IssueStateStack stack = new IssueStateStack(
                ((IssueVariable) ctx.getVariableResolver()
					.getVariable(issueKey)).getSilIssue());

		stack.flush();

		return SILValueFactory.string();
	}

	@Override
	public String getParams() {
		return "(issueKey)";
	}

	@Override
	public SILType<MutableString> getReturnType() {
		return TypeInst.STRING;
	}

}
