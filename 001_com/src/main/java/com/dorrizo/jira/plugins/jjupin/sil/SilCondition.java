package com.dorrizo.jira.plugins.jjupin.sil;

import com.atlassian.jira.issue.MutableIssue;
import com.dorrizo.jira.commons.silrunner.UnifiedSilRunner;
import com.dorrizo.sil.config.SilConfigurationProvider;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;

import java.io.File;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Class is responsible for workflow condition invocation of SIL program. Two
 * parameters are expected: silfilename - which is a sil filename to execute
 * silname - which is a name of the program (name is shown in logs). Note: be
 * careful when changing this class. Instances of this object are created by
 * constructor reflectively by the workflow engine.
 * 
 */
public class SilCondition implements Condition {

	private static final Log LOG = LogFactory.getLog(SilCondition.class);

	/**
	 * Each call builds a new runner and interprets "silfilename" against the issue in
	 * transientVars. The condition passes only when isResultOk() is true. "silname" only labels
	 * the run in logs.
	 */
	@Override
	public boolean passesCondition(Map transientVars, Map args, PropertySet ps) {
		MutableIssue issue = (MutableIssue) transientVars.get("issue");
		// If "silfilename" is missing, new File(null) throws NullPointerException.
		String codeFile = (String) args.get("silfilename");
		String name = (String) args.get("silname");
		UnifiedSilRunner runner = new UnifiedSilRunner(
				SilConfigurationProvider.getSilHomeDirectory(), true);
		runner.interpret(issue, name, new File(codeFile), null);
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Condition program >>%s<< returned %b",
					name, runner.isResultOk()));
		}
		return runner.isResultOk();
	}

}
