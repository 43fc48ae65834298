// The host's screens (part of the host stand-in: Jira is not rebuilt).
package host.jira;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ofbiz.core.entity.GenericValue;

import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenImpl;
import com.atlassian.jira.issue.fields.screen.FieldScreenLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenTab;

/**
 * The screens, each with its tabs of fields in order. The host starts, as a new Jira does, with the "Default Screen":
 * one tab of Jira's standard issue fields.
 */
public class Screens implements FieldScreenManager {

	/** A tab of a screen: the ids of its fields, in order. */
	static final class Tab implements FieldScreenTab {
		private final Long id;
		private final FieldScreen screen;
		private final String name;
		private final List<FieldScreenLayoutItem> items = new ArrayList<FieldScreenLayoutItem>();

		Tab(Long id, FieldScreen screen, String name) {
			this.id = id;
			this.screen = screen;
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

		@Override
		public FieldScreen getFieldScreen() {
			return screen;
		}

		@Override
		public GenericValue getGenericValue() {
			Map<String, Object> fields = new HashMap<String, Object>();
			fields.put("id", id);
			fields.put("name", name);
			fields.put("fieldscreen", screen.getId());
			return new GenericValue(null, "FieldScreenTab", fields);
		}
	}

	private final Map<Long, FieldScreen> screens = new LinkedHashMap<Long, FieldScreen>();
	private long nextId = 10000;
	private final FieldScreen defaultScreen = new FieldScreenImpl(this);

	public Screens() {
		defaultScreen.setName("Default Screen");
		FieldScreenTab tab = defaultScreen.addTab("Field Tab");
		for (String field : new String[] { "summary", "issuetype", "priority", "duedate", "components", "versions", "assignee",
				"reporter", "environment", "description", "labels" }) {
			tab.addFieldScreenLayoutItem(field);
		}
		defaultScreen.store();
	}

	/** The "Default Screen", which the default field screen scheme gives. */
	public FieldScreen getDefaultScreen() {
		return defaultScreen;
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
	public synchronized FieldScreenTab createFieldScreenTab(FieldScreen fieldScreen, String tabName) {
		return new Tab(nextId++, fieldScreen, tabName);
	}

	@Override
	public synchronized FieldScreen getFieldScreen(Long id) {
		return screens.get(id);
	}

	/** The tabs, of all screens, that hold the field. */
	@Override
	public synchronized Collection<FieldScreenTab> getFieldScreenTabs(String fieldId) {
		List<FieldScreenTab> list = new ArrayList<FieldScreenTab>();
		for (FieldScreen screen : screens.values()) {
			for (FieldScreenTab tab : screen.getTabs()) {
				for (FieldScreenLayoutItem item : tab.getFieldScreenLayoutItems()) {
					if (item.getFieldId().equals(fieldId) && !list.contains(tab)) {
						list.add(tab);
					}
				}
			}
		}
		return list;
	}
}
