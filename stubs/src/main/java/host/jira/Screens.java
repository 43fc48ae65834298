// The host's screens and fields (part of the host stand-in: Jira is not rebuilt).
package host.jira;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;

/**
 * The screens, each with its tabs of fields in order; Jira's system fields by id, and the custom fields
 * of the CustomFieldManager.
 */
public class Screens implements FieldScreenManager, FieldManager {

	/** A tab of a screen: the ids of its fields, in order. */
	static final class Tab implements FieldScreenTab {
		private final String name;
		private final List<FieldScreenLayoutItem> items = new ArrayList<FieldScreenLayoutItem>();

		Tab(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public synchronized List<FieldScreenLayoutItem> getFieldScreenLayoutItems() {
			return new ArrayList<FieldScreenLayoutItem>(items);
		}

		@Override
		public synchronized void addFieldScreenLayoutItem(String fieldId) {
			addFieldScreenLayoutItem(fieldId, items.size());
		}

		@Override
		public synchronized void addFieldScreenLayoutItem(final String fieldId, int position) {
			items.add(position, () -> fieldId);
		}
	}

	/** A system field. */
	static final class SystemField implements Field {
		private final String id;
		private final String name;

		SystemField(String id, String name) {
			this.id = id;
			this.name = name;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getName() {
			return name;
		}
	}

	private final Map<Long, FieldScreen> screens = new LinkedHashMap<Long, FieldScreen>();
	private final Map<String, Field> systemFields = new LinkedHashMap<String, Field>();
	private long nextId = 10000;

	public Screens() {
		String[] fields = { "summary", "Summary", "issuetype", "Issue Type", "security", "Security Level", "priority", "Priority",
				"duedate", "Due Date", "components", "Component/s", "versions", "Affects Version/s", "fixVersions", "Fix Version/s",
				"assignee", "Assignee", "reporter", "Reporter", "environment", "Environment", "description", "Description",
				"timetracking", "Time Tracking", "attachment", "Attachment", "labels", "Labels", "comment", "Comment", "resolution",
				"Resolution", "worklog", "Log Work", "issuelinks", "Linked Issues" };
		for (int i = 0; i < fields.length; i += 2) {
			systemFields.put(fields[i], new SystemField(fields[i], fields[i + 1]));
		}
	}

	// FieldScreenManager

	@Override
	public synchronized Collection<FieldScreen> getFieldScreens() {
		return new ArrayList<FieldScreen>(screens.values());
	}

	@Override
	public synchronized Long createFieldScreen(FieldScreen fieldScreen) {
		Long id = nextId++;
		screens.put(id, fieldScreen);
		return id;
	}

	@Override
	public synchronized void updateFieldScreen(FieldScreen fieldScreen) {
		screens.put(fieldScreen.getId(), fieldScreen);
	}

	@Override
	public FieldScreenTab createFieldScreenTab(FieldScreen fieldScreen, String tabName) {
		return new Tab(tabName);
	}

	// FieldManager

	@Override
	public Field getField(String id) {
		if (systemFields.containsKey(id)) {
			return systemFields.get(id);
		}
		CustomFieldManager customFields = ComponentAccessor.getCustomFieldManager();
		return customFields == null ? null : customFields.getCustomFieldObject(id);
	}

	/** Nothing to reload: the stand-in keeps no field caches. */
	@Override
	public void refresh() {
	}
}
