// The host's issue links, link types and remote (web) links (part of the host stand-in: Jira is not rebuilt).
package host.jira;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.link.LinkCollection;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.issue.link.RemoteIssueLinkManager;

/**
 * Links between issues, of Jira's standard link types (Blocks, Cloners, Duplicate, Relates), each from a
 * source issue (outward) to a destination issue (inward); making or removing one records a "Link" change on both
 * issues. Remote links: URLs with titles on an issue.
 */
public class Links implements IssueLinkManager, IssueLinkTypeManager, RemoteIssueLinkManager {

	private static class LinkType implements IssueLinkType {
		final Long id;
		final String name;
		final String outward;
		final String inward;

		LinkType(Long id, String name, String outward, String inward) {
			this.id = id;
			this.name = name;
			this.outward = outward;
			this.inward = inward;
		}

		@Override
		public Long getId() {
			return id;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getInward() {
			return inward;
		}

		@Override
		public String getOutward() {
			return outward;
		}
	}

	private static class Link implements IssueLink {
		final Long source;
		final Long destination;
		final LinkType type;

		Link(Long source, Long destination, LinkType type) {
			this.source = source;
			this.destination = destination;
			this.type = type;
		}
	}

	private final Map<Long, LinkType> types = new LinkedHashMap<Long, LinkType>();
	private final List<Link> links = new ArrayList<Link>();
	private final Map<Long, RemoteIssueLink> remoteLinks = new LinkedHashMap<Long, RemoteIssueLink>();
	private long nextId = 10000;

	public Links() {
		for (String[] t : new String[][] { { "Blocks", "blocks", "is blocked by" }, { "Cloners", "clones", "is cloned by" },
				{ "Duplicate", "duplicates", "is duplicated by" }, { "Relates", "relates to", "relates to" } }) {
			LinkType type = new LinkType(nextId++, t[0], t[1], t[2]);
			types.put(type.id, type);
		}
	}

	@Override
	public synchronized Collection<IssueLinkType> getIssueLinkTypesByName(String name) {
		List<IssueLinkType> l = new ArrayList<IssueLinkType>();
		for (LinkType t : types.values()) {
			if (t.name.equals(name)) {
				l.add(t);
			}
		}
		return l;
	}

	@Override
	public void createIssueLink(Long sourceIssueId, Long destinationIssueId, Long issueLinkTypeId, Long sequence, User remoteUser) {
		// The sequence argument is ignored and links keep only their order of creation, while Jira
		// stores the sequence on the link.
		Link link = new Link(sourceIssueId, destinationIssueId, types.get(issueLinkTypeId));
		synchronized (this) {
			if (getIssueLink(sourceIssueId, destinationIssueId, issueLinkTypeId) != null) {
				return;
			}
			links.add(link);
		}
		record(link, remoteUser, true);
	}

	@Override
	public synchronized IssueLink getIssueLink(Long sourceId, Long destinationId, Long issueLinkTypeId) {
		for (Link l : links) {
			if (l.source.equals(sourceId) && l.destination.equals(destinationId) && l.type.id.equals(issueLinkTypeId)) {
				return l;
			}
		}
		return null;
	}

	@Override
	public void removeIssueLink(IssueLink issueLink, User remoteUser) {
		synchronized (this) {
			links.remove(issueLink);
		}
		record((Link) issueLink, remoteUser, false);
	}

	/** Records the link's change on its source and its destination, as "This issue blocks KEY-2" and so on. */
	private void record(Link link, User user, boolean added) {
		Issues issues = (Issues) ComponentAccessor.getIssueManager();
		Issue source = issues.getIssueObject(link.source);
		Issue destination = issues.getIssueObject(link.destination);
		String out = "This issue " + link.type.outward + " " + destination.getKey();
		String in = "This issue " + link.type.inward + " " + source.getKey();
		issues.record(source.getId(), user, items(destination.getKey(), out, added));
		issues.record(destination.getId(), user, items(source.getKey(), in, added));
	}

	private static List<ChangeItemBean> items(String key, String text, boolean added) {
		List<ChangeItemBean> l = new ArrayList<ChangeItemBean>();
		l.add(added ? new ChangeItemBean("jira", "Link", null, null, key, text) : new ChangeItemBean("jira", "Link", key, text, null, null));
		return l;
	}

	/** The links of the issue, to and from issues that exist. */
	@Override
	public synchronized LinkCollection getLinkCollectionOverrideSecurity(final Issue issue) {
		final List<Link> of = new ArrayList<Link>();
		for (Link l : links) {
			if ((l.source.equals(issue.getId()) || l.destination.equals(issue.getId()))
					&& ComponentAccessor.getIssueManager().getIssueObject(l.source.equals(issue.getId()) ? l.destination : l.source) != null) {
				of.add(l);
			}
		}
		return new LinkCollection() {
			@Override
			public Set<IssueLinkType> getLinkTypes() {
				Set<IssueLinkType> s = new LinkedHashSet<IssueLinkType>();
				for (Link l : of) {
					s.add(l.type);
				}
				return s;
			}

			@Override
			public List<Issue> getInwardIssues(String linkName) {
				return issues(linkName, false);
			}

			@Override
			public List<Issue> getOutwardIssues(String linkName) {
				return issues(linkName, true);
			}

			@Override
			public Collection<Issue> getAllIssues() {
				Set<Issue> all = new LinkedHashSet<Issue>();
				for (Link l : of) {
					all.add(ComponentAccessor.getIssueManager().getIssueObject(l.source.equals(issue.getId()) ? l.destination : l.source));
				}
				return all;
			}

			private List<Issue> issues(String linkName, boolean outward) {
				List<Issue> found = new ArrayList<Issue>();
				for (Link l : of) {
					if (l.type.name.equals(linkName) && (outward ? l.source : l.destination).equals(issue.getId())) {
						found.add(ComponentAccessor.getIssueManager().getIssueObject(outward ? l.destination : l.source));
					}
				}
				return found;
			}
		};
	}

	/** The stand-in keeps no cache of links: there is nothing to clear. */
	@Override
	public void clearCache() {
	}

	// RemoteIssueLinkManager

	@Override
	public synchronized RemoteIssueLink getRemoteIssueLink(Long remoteIssueLinkId) {
		return remoteLinks.get(remoteIssueLinkId);
	}

	@Override
	public synchronized List<RemoteIssueLink> getRemoteIssueLinksForIssue(Issue issue) {
		List<RemoteIssueLink> l = new ArrayList<RemoteIssueLink>();
		for (RemoteIssueLink r : remoteLinks.values()) {
			if (r.getIssueId().equals(issue.getId())) {
				l.add(r);
			}
		}
		return l;
	}

	@Override
	public synchronized RemoteIssueLink createRemoteIssueLink(RemoteIssueLink remoteIssueLink, User user) {
		// Only the issue id, URL and title are kept, while Jira's manager also stores a remote
		// link's other fields, such as its global id, summary, relationship, icon and application.
		RemoteIssueLink stored = new RemoteIssueLink(nextId++, remoteIssueLink.getIssueId(), remoteIssueLink.getUrl(), remoteIssueLink.getTitle());
		remoteLinks.put(stored.getId(), stored);
		return stored;
	}

	@Override
	public synchronized void removeRemoteIssueLink(Long remoteIssueLinkId, User user) {
		remoteLinks.remove(remoteIssueLinkId);
	}
}
