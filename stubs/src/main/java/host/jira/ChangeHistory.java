// The host's change history of issues (part of the host stand-in: Jira is not rebuilt).
package host.jira;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.ofbiz.core.entity.GenericValue;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistoryItem;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

/**
 * The change items of each issue in the order they were made, with their author and time. An item names its
 * field as Jira does ("summary", "assignee", "issuetype", "Component", "Fix Version", a custom field's name...)
 * and holds the ids of the old and new values, where the field has ids, and their texts.
 */
public class ChangeHistory implements ChangeHistoryManager {

	private static class Change {
		final Long issueId;
		final String userKey;
		final ChangeItemBean item;

		Change(Long issueId, String userKey, ChangeItemBean item) {
			this.issueId = issueId;
			this.userKey = userKey;
			this.item = item;
		}
	}

	/**
	 * The change items are held only in this list in memory and are gone when the stub is
	 * discarded, unlike Jira, which stores the change history in its database.
	 */
	private final List<Change> changes = new ArrayList<Change>();

	synchronized void record(Long issueId, User user, Collection<ChangeItemBean> items) {
		ApplicationUser author = user != null ? ComponentAccessor.getUserManager().getUserByName(user.getName()) : null;
		for (ChangeItemBean item : items) {
			changes.add(new Change(issueId, author != null ? author.getKey() : null, item));
		}
	}

	@Override
	public synchronized List<ChangeHistoryItem> getAllChangeItems(Issue issue) {
		List<ChangeHistoryItem> l = new ArrayList<ChangeHistoryItem>();
		for (Change c : changes) {
			if (c.issueId.equals(issue.getId())) {
				ChangeItemBean i = c.item;
				l.add(new ChangeHistoryItem(i.getField(), c.userKey, i.getCreated(), i.getFrom() != null ? i.getFrom() : i.getFromString(),
						i.getTo() != null ? i.getTo() : i.getToString()));
			}
		}
		return l;
	}

	@Override
	public synchronized List<ChangeItemBean> getChangeItemsForField(Issue issue, String changeItemFieldName) {
		List<ChangeItemBean> l = new ArrayList<ChangeItemBean>();
		for (Change c : changes) {
			if (c.issueId.equals(issue.getId()) && c.item.getField().equals(changeItemFieldName)) {
				l.add(c.item);
			}
		}
		return l;
	}

	/** The change item of a field of the issue (by the host's name of it) from one value to another. */
	static ChangeItemBean item(String field, Object was, Object is) {
		String name = field.equals("type") ? "issuetype" : field.equals("components") ? "Component" : field.equals("versions") ? "Version"
				: field.equals("fixVersions") ? "Fix Version" : field;
		if (field.startsWith("customfield_")) {
			return new ChangeItemBean("custom", ComponentAccessor.getCustomFieldManager().getCustomFieldObject(field).getName(), null,
					text(field, was), null, text(field, is));
		}
		return new ChangeItemBean("jira", name, id(field, was), text(field, was), id(field, is), text(field, is));
	}

	private static String id(String field, Object v) {
		if (v == null || field.matches("summary|description|environment|labels")) {
			return null;
		}
		if (v instanceof Collection) {
			StringBuilder b = new StringBuilder();
			for (Object o : (Collection<?>) v) {
				b.append(b.length() > 0 ? ", " : "").append(o instanceof Version ? ((Version) o).getId() : ((ProjectComponent) o).getId());
			}
			return b.toString();
		}
		return v.toString();
	}

	private static String text(String field, Object v) {
		ConstantsManager constants = ComponentAccessor.getConstantsManager();
		if (v == null) {
			return null;
		} else if (field.equals("assignee") || field.equals("reporter")) {
			ApplicationUser u = ComponentAccessor.getUserManager().getUserByKey((String) v);
			return u != null ? u.getDisplayName() : (String) v;
		} else if (field.equals("priority")) {
			return constants.getPriorityObject((String) v).getName();
		} else if (field.equals("status")) {
			return constants.getStatusObject((String) v).getName();
		} else if (field.equals("type")) {
			return constants.getIssueTypeObject((String) v).getName();
		} else if (field.equals("project")) {
			return ComponentAccessor.getProjectManager().getProjectObj((Long) v).getName();
		} else if (field.equals("security")) {
			return ComponentAccessor.getIssueSecurityLevelManager().getIssueSecurityName((Long) v);
		} else if (field.equals("resolution")) {
			for (com.atlassian.jira.issue.resolution.Resolution r : constants.getResolutionObjects()) {
				if (r.getId().equals(v)) {
					return r.getName();
				}
			}
		}
		return display(v);
	}

	/** The text of a value as Jira shows it: names of users, groups, options, versions and components. */
	static String display(Object v) {
		if (v == null) {
			return null;
		} else if (v instanceof Collection) {
			StringBuilder b = new StringBuilder();
			for (Object o : (Collection<?>) v) {
				b.append(b.length() > 0 ? (o instanceof Label ? " " : ", ") : "").append(display(o));
			}
			return b.toString();
		} else if (v instanceof Map) {
			Map<?, ?> cascade = (Map<?, ?>) v;
			return display(cascade.get(null)) + (cascade.get("1") != null ? " - " + display(cascade.get("1")) : "");
		} else if (v instanceof Option) {
			return ((Option) v).getValue();
		} else if (v instanceof ApplicationUser) {
			return ((ApplicationUser) v).getDisplayName();
		} else if (v instanceof Group) {
			return ((Group) v).getName();
		} else if (v instanceof Version) {
			return ((Version) v).getName();
		} else if (v instanceof ProjectComponent) {
			return ((ProjectComponent) v).getName();
		} else if (v instanceof Label) {
			return ((Label) v).getLabel();
		} else if (v instanceof Project) {
			return ((Project) v).getName();
		} else if (v instanceof GenericValue) {
			return ((GenericValue) v).getString("key");
		} else if (v instanceof Timestamp) {
			return v.toString();
		}
		return v.toString();
	}
}
