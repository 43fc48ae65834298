// The host's dispatch of issue events (part of the host stand-in: Jira is not rebuilt).
package host.jira;

import java.util.Map;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.issue.Issue;

/**
 * Publishes an {@link IssueEvent} of the given type through the host's event publisher, as Jira dispatches
 * issue events to its listeners.
 */
public class IssueEvents implements IssueEventManager {

	private final EventPublisher publisher;

	public IssueEvents(EventPublisher publisher) {
		this.publisher = publisher;
	}

	@Override
	public void dispatchEvent(Long eventTypeId, Issue issue, Map<String, Object> params, User remoteUser) {
		publisher.publish(new IssueEvent(issue, params, remoteUser, eventTypeId));
	}
}
