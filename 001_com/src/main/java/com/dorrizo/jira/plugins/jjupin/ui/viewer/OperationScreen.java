package com.dorrizo.jira.plugins.jjupin.ui.viewer;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.operation.ScreenableIssueOperation;

import java.util.List;
import java.util.Map;

/**
 * The screens a project shows for one issue operation (create, edit, view): each screen's fields by
 * tab, mapped to the issue types that see it, and the screens' names.
 */
public class OperationScreen {

	private final ScreenableIssueOperation operation;
	private final Map<Map<String, List<Field>>, List<String>> screens;
	private final List<String> screenNames;

	public OperationScreen(ScreenableIssueOperation operation, Map<Map<String, List<Field>>, List<String>> screens,
			List<String> screenNames) {
		this.operation = operation;
		this.screens = screens;
		this.screenNames = screenNames;
	}

	public ScreenableIssueOperation getOperation() {
		return operation;
	}

	public Map<Map<String, List<Field>>, List<String>> getScreens() {
		return screens;
	}

	public List<String> getScreenNames() {
		return screenNames;
	}
}
