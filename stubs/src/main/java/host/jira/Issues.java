// The host's issues (part of the host stand-in: Jira is not rebuilt).
package host.jira;

import java.util.LinkedHashMap;
import java.util.Map;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;

/**
 * The issues of the host, found by key or id.
 */
public class Issues implements IssueManager {

	private final Map<String, MutableIssue> byKey = new LinkedHashMap<String, MutableIssue>();

	@Override
	public synchronized MutableIssue getIssueObject(String key) {
		return key == null ? null : byKey.get(key.toUpperCase());
	}

	@Override
	public synchronized MutableIssue getIssueObject(Long id) {
		for (MutableIssue i : byKey.values()) {
			if (i.getId().equals(id)) {
				return i;
			}
		}
		return null;
	}

	@Override
	public synchronized Issue createIssueObject(User remoteUser, Issue issue) {
		byKey.put(issue.getKey(), (MutableIssue) issue);
		return issue;
	}

	@Override
	public synchronized Issue updateIssue(User user, MutableIssue issue, EventDispatchOption eventDispatchOption, boolean sendMail) {
		byKey.put(issue.getKey(), issue);
		return issue;
	}

	@Override
	public synchronized void deleteIssue(User user, Issue issue, EventDispatchOption eventDispatchOption, boolean sendMail) {
		byKey.remove(issue.getKey());
	}
}
