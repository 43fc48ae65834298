// The host's issue types, statuses, priorities, resolutions and event types (part of the host stand-in: Jira is not rebuilt).
package host.jira;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.ofbiz.core.entity.GenericValue;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;

/**
 * Jira's standard issue types, statuses, priorities, resolutions and event types, with their standard ids.
 */
public class Constants implements ConstantsManager, EventTypeManager {

	/** One constant of a kind: an issue type, a status, a priority or a resolution. */
	public static class Constant implements IssueType, Status, Priority, Resolution {
		private final String entity;
		private final String id;
		private final String name;

		Constant(String entity, String id, String name) {
			this.entity = entity;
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

		/**
		 * This stub gives back the plain name whatever the user's locale, unlike Jira, which gives
		 * the constant's name translated for the current user.
		 */
		@Override
		public String getNameTranslation() {
			return name;
		}

		@Override
		public GenericValue getGenericValue() {
			Map<String, Object> fields = new HashMap<String, Object>();
			fields.put("id", id);
			fields.put("name", name);
			return new GenericValue(null, entity, fields);
		}

		@Override
		public String toString() {
			return name;
		}
	}

	private final Map<String, Constant> issueTypes = constants("IssueType", "Bug", "New Feature", "Task", "Improvement", "Sub-task");
	private final Map<String, Constant> priorities = constants("Priority", "Blocker", "Critical", "Major", "Minor", "Trivial");
	private final Map<String, Constant> resolutions = constants("Resolution", "Fixed", "Won't Fix", "Duplicate", "Incomplete", "Cannot Reproduce");
	private final Map<String, Constant> statuses = new LinkedHashMap<String, Constant>();
	private final Map<Long, EventType> eventTypes = new LinkedHashMap<Long, EventType>();

	public Constants() {
		statuses.put("1", new Constant("Status", "1", "Open"));
		statuses.put("3", new Constant("Status", "3", "In Progress"));
		statuses.put("4", new Constant("Status", "4", "Reopened"));
		statuses.put("5", new Constant("Status", "5", "Resolved"));
		statuses.put("6", new Constant("Status", "6", "Closed"));
		String[] events = { "Issue Created", "Issue Updated", "Issue Assigned", "Issue Resolved", "Issue Closed", "Issue Commented",
				"Issue Reopened", "Issue Deleted", "Issue Moved", "Work Logged On Issue", "Work Started On Issue",
				"Work Stopped On Issue", "Generic Event", "Issue Comment Edited", "Issue Worklog Updated", "Issue Worklog Deleted",
				"Issue Comment Deleted" };
		for (int i = 0; i < events.length; i++) {
			eventTypes.put(Long.valueOf(i + 1), new EventType(Long.valueOf(i + 1), events[i]));
		}
	}

	private static Map<String, Constant> constants(String entity, String... names) {
		Map<String, Constant> map = new LinkedHashMap<String, Constant>();
		for (int i = 0; i < names.length; i++) {
			map.put(String.valueOf(i + 1), new Constant(entity, String.valueOf(i + 1), names[i]));
		}
		return map;
	}

	@Override
	public Collection<IssueType> getAllIssueTypeObjects() {
		return new ArrayList<IssueType>(issueTypes.values());
	}

	@Override
	public IssueType getIssueTypeObject(String id) {
		return issueTypes.get(id);
	}

	@Override
	public Collection<Priority> getPriorityObjects() {
		return new ArrayList<Priority>(priorities.values());
	}

	@Override
	public Priority getPriorityObject(String id) {
		return priorities.get(id);
	}

	@Override
	public Collection<Resolution> getResolutionObjects() {
		return new ArrayList<Resolution>(resolutions.values());
	}

	@Override
	public Status getStatusObject(String id) {
		return statuses.get(id);
	}

	@Override
	public Status getStatusByName(String name) {
		for (Constant s : statuses.values()) {
			if (s.getName().equals(name)) {
				return s;
			}
		}
		return null;
	}

	@Override
	public Map<Long, EventType> getEventTypesMap() {
		return eventTypes;
	}

	@Override
	public Collection<EventType> getEventTypes() {
		return eventTypes.values();
	}

	@Override
	public EventType getEventType(Long id) {
		return eventTypes.get(id);
	}
}
