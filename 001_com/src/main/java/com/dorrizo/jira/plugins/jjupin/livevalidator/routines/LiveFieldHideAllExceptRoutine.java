/*
 * Implements a script routine that takes a list of field, panel and tab names and queues a show or
 * hide action for each element of the current issue's screen, showing only the names that were
 * passed in. executeRoutine works out the project and issue type from the issue in the script
 * context and builds an IssueContext from them. getAllElements uses that context to collect
 * enabled custom fields, standard fields, fixed panels and default tabs. getDefinedTabs adds the
 * tabs of the project's screens. Each action goes to LocalReturnStore under the HTTP session taken
 * from the context.
 */
package com.dorrizo.jira.plugins.jjupin.livevalidator.routines;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;
import com.atlassian.jira.project.Project;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.jira.commons.ivm.IssueFields;
import com.dorrizo.jira.commons.jira.JiraManagers;
import com.dorrizo.jira.plugins.jjupin.livevalidator.FieldAction;
import com.dorrizo.jira.plugins.jjupin.livevalidator.FieldActionType;
import com.dorrizo.jira.plugins.jjupin.livevalidator.LocalReturnStore;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LiveFieldHideAllExceptRoutine extends AbstractRoutine<MutableString> {

	private static final Log LOG = LogFactory.getLog(LiveFieldHideAllExceptRoutine.class);
	private static final SILType<MutableString> RETURN_TYPE = TypeInst.STRING;
	public static final String DETAILS_PANEL = "details_panel";
	public static final String PEOPLE_PANEL = "people_panel";
	public static final String DATES_PANEL = "dates_panel";
	public static final String TIMETRACKING_PANEL = "timetracking_panel";
	public static final String ACTIVITY_PANEL = "activity_panel";

    public static final String ALL_TAB = "all_tab";
    public static final String COMMENTS_TAB = "comments_tab";
    public static final String WORKLOG_TAB = "worklog_tab";
    public static final String HISTORY_TAB = "history_tab";
    public static final String ACTIVITY_TAB = "activity_tab";

	/**
	 * Passes null in place of the parameter type array that the other routines declare;
	 * executeRoutine itself rejects an empty argument list.
	 */
	@SuppressWarnings("rawtypes")
	public LiveFieldHideAllExceptRoutine(String name) {
		super(name, (SILType[])null, false);
	}

	@Override
	protected SILValue<MutableString> executeRoutine(SILContext ctx, List<SILValue> params) {
		// The sublist spans every parameter, so each argument is one name to keep visible.
		List<SILValue> SILParams = params.subList(0, params.size());
		// With no arguments the routine logs and queues nothing, so nothing on the screen is
		// hidden.
		if (SILParams.isEmpty()) {
			LOG.error(String.format("No field, tab or panel provided for %s routine", getName()));
			return SILValueFactory.string();
		}

		Issue issue = (Issue) ctx.getMetaInformation("issue");
		// The issue type id is read from the generic value's "id" entry; together with the project
		// it scopes which custom fields count as present.
		String issueTypeId = (String) issue.getIssueTypeObject().getGenericValue().get("id");

		String issueKey = issue.getKey();
		// The project key is everything before the last hyphen, e.g. "ABC-123" gives lastIndexOf 3
		// and "ABC", so the key must contain a hyphen.
		String projectKey = issueKey.substring(0, issueKey.lastIndexOf("-"));

		Project project = JiraManagers.getProjectManager().getProjectObjByKey(projectKey);
		IssueContext issueContext = new IssueContextImpl(project.getId(), issueTypeId);

		// Names are trimmed so that " Summary " in the script matches the entry "Summary".
		List<String> screenElements = new ArrayList<>();
		for (SILValue SILParam : SILParams) {
			screenElements.add(StringUtils.trim(SILParam.toStringValue()));
		}

		// Now iterating through all of the elements on the page:
		Map<String, String> allElements = getAllElements(issueContext);
		// Matching uses map values, which are custom field names rather than ids, so a custom
		// field must be passed by its name; standard fields, panels and default tabs map to
		// themselves.
		for (String entry : allElements.values()) {
			FieldAction action;
			if (screenElements.contains(entry)) {
				action = new FieldAction(entry, FieldActionType.SHOW);
			} else {
				action = new FieldAction(entry, FieldActionType.HIDE);
			}

			// Every collected element gets exactly one action, so anything not listed is
			// explicitly hidden rather than left alone.
			LocalReturnStore.addAction(action, (HttpSession) ctx.getMetaInformation("sil.http.session"));
		}

		// Now iterating through defined tabs on a screen
		Map<String, String> allTabs = getDefinedTabs(issueContext);
		// Screen tabs get the tab-specific action types, separate from the field and panel actions
		// queued above.
		for (String entry : allTabs.values()) {
			FieldAction action;
			if (screenElements.contains(entry)) {
				action = new FieldAction(entry, FieldActionType.SHOW_TAB);
			} else {
				action = new FieldAction(entry, FieldActionType.HIDE_TAB);
			}

			LocalReturnStore.addAction(action, (HttpSession) ctx.getMetaInformation("sil.http.session"));
		}

		// The result is always an empty string; the effect lies only in the queued actions.
		return SILValueFactory.string();
	}

	@Override
	public String getParams() {
		return "(fields_tabs_and_panels)";
	}

	@Override
	public SILType<MutableString> getReturnType() {
		return RETURN_TYPE;
	}

	/**
	 * Keys are field ids and values are the names the caller matches against.
	 */
	public Map<String, String> getAllFields(IssueContext issueContext) {
		Map<String, String> allFields = new HashMap<>();

		Collection<String> standardVariables = IssueFields.getStandardVariables();
		for (String field : standardVariables) {
			allFields.put(field, field);
		}

		List<CustomField> customFieldObjects = JiraManagers.getCustomFieldManager().getCustomFieldObjects();
		for (CustomField cf : customFieldObjects) {
			// A custom field is kept only if it has a configuration for this project and issue
			// type and is enabled; fields outside the context are neither shown nor hidden.
			FieldConfig relevantConfig = cf.getRelevantConfig(issueContext);
			if (relevantConfig != null && cf.isEnabled()) {
				allFields.put(cf.getId(), cf.getName());
			}
		}

		return allFields;
	}

	/**
	 * Keys and values are the same fixed panel identifiers, so callers can pass them by these
	 * names.
	 */
	public Map<String, String> getAllPanels() {
		Map<String, String> allPanels = new HashMap<>();
		allPanels.put(DETAILS_PANEL, DETAILS_PANEL);
		allPanels.put(PEOPLE_PANEL, PEOPLE_PANEL);
		allPanels.put(DATES_PANEL, DATES_PANEL);
		allPanels.put(TIMETRACKING_PANEL, TIMETRACKING_PANEL);
		allPanels.put(ACTIVITY_PANEL, ACTIVITY_PANEL);

		return allPanels;
	}

	public Map<String, String> getDefaultTabs() {
		Map<String, String> allDefaultTabs = new HashMap<>();
		allDefaultTabs.put(ALL_TAB, ALL_TAB);
		allDefaultTabs.put(COMMENTS_TAB, COMMENTS_TAB);
		allDefaultTabs.put(WORKLOG_TAB, WORKLOG_TAB);
		allDefaultTabs.put(HISTORY_TAB, HISTORY_TAB);
		allDefaultTabs.put(ACTIVITY_TAB, ACTIVITY_TAB);

		return allDefaultTabs;
	}

	/**
	 * The maps are merged in order, so a later map overwrites any equal key from an earlier one;
	 * the panel and tab keys are the fixed constants.
	 */
	public Map<String, String> getAllElements(IssueContext issueContext) {
		Map<String, String> allElements = new HashMap<>();
		Map<String, String> allFields = getAllFields(issueContext);
		Map<String, String> allPanels = getAllPanels(); 
		Map<String, String> allDefaultTabs = getDefaultTabs();

		allElements.putAll(allFields);
		allElements.putAll(allPanels);
		allElements.putAll(allDefaultTabs);

		return allElements;
	}

	/**
	 * Tabs are keyed by name, so tabs with the same name on several screens produce one entry and
	 * one action.
	 */
	public Map<String, String> getDefinedTabs(IssueContext issueContext) {
		Map<String, String> allDefinedTabs = new HashMap<>();

		FieldScreenManager fieldScreenManager = ComponentAccessor.getFieldScreenManager();
		Collection<FieldScreen> fieldScreens = fieldScreenManager.getFieldScreens();
		for (FieldScreen fs : fieldScreens) {
			// Only screens named with the project key plus a colon are scanned; for project "ABC",
			// "ABC: Edit" matches but "ABCD: Edit" does not.
			if (fs.getName().startsWith(issueContext.getProjectObject().getKey() + ":")) {
				List<FieldScreenTab> fieldScreenTabs = fs.getTabs();
				for (FieldScreenTab fieldScreenTab : fieldScreenTabs) {
					allDefinedTabs.put(fieldScreenTab.getName(), fieldScreenTab.getName());
				}
			}
		}

		return allDefinedTabs;
	}

}
