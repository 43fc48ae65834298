// The host's project versions (part of the host stand-in: Jira is not rebuilt).
package host.jira;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.project.VersionArchiveEvent;
import com.atlassian.jira.event.project.VersionCreateEvent;
import com.atlassian.jira.event.project.VersionReleaseEvent;
import com.atlassian.jira.event.project.VersionUnarchiveEvent;
import com.atlassian.jira.event.project.VersionUnreleaseEvent;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;

/**
 * The versions of the projects, in the order they were made; creating, releasing and archiving one
 * (and undoing the last two) publishes its event, as Jira does.
 */
public class Versions implements VersionManager {

	/** A version as the host stores it. */
	static final class VersionImpl implements Version {
		private final Long id;
		private final Long projectId;
		private String name;
		private String description;
		private Date startDate;
		private Date releaseDate;
		private boolean archived;
		private boolean released;

		VersionImpl(Long id, Long projectId, String name, String description, Date releaseDate) {
			this.id = id;
			this.projectId = projectId;
			this.name = name;
			this.description = description;
			this.releaseDate = releaseDate;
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
		public String getDescription() {
			return description;
		}

		@Override
		public Project getProjectObject() {
			return ComponentAccessor.getProjectManager().getProjectObj(projectId);
		}

		@Override
		public Date getStartDate() {
			return startDate;
		}

		@Override
		public Date getReleaseDate() {
			return releaseDate;
		}

		@Override
		public boolean isArchived() {
			return archived;
		}

		@Override
		public boolean isReleased() {
			return released;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Version && id.equals(((Version) o).getId());
		}

		@Override
		public int hashCode() {
			return id.hashCode();
		}

		@Override
		public String toString() {
			return name;
		}
	}

	private final Map<Long, VersionImpl> versions = new LinkedHashMap<Long, VersionImpl>();
	private long nextId = 10000;

	private static void publish(Object event) {
		ComponentAccessor.getComponent(EventPublisher.class).publish(event);
	}

	@Override
	public Version createVersion(String name, Date releaseDate, String description, Long projectId, Long scheduleAfterVersion)
			throws CreateException {
		VersionImpl v;
		synchronized (this) {
			if (ComponentAccessor.getProjectManager().getProjectObj(projectId) == null) {
				throw new CreateException("No project with id " + projectId);
			}
			// The scheduleAfterVersion argument is ignored, so a new version always comes last in
			// creation order, unlike Jira, which places it right after the version named there.
			v = new VersionImpl(nextId++, projectId, name, description, releaseDate);
			versions.put(v.getId(), v);
		}
		publish(new VersionCreateEvent(v.getId()));
		return v;
	}

	@Override
	public synchronized Version getVersion(Long id) {
		return versions.get(id);
	}

	@Override
	public synchronized Version getVersion(Long projectId, String versionName) {
		for (VersionImpl v : versions.values()) {
			if (v.projectId.equals(projectId) && v.name.equalsIgnoreCase(versionName)) {
				return v;
			}
		}
		return null;
	}

	@Override
	public synchronized List<Version> getVersions(Project project) {
		List<Version> list = new ArrayList<Version>();
		for (VersionImpl v : versions.values()) {
			if (v.projectId.equals(project.getId())) {
				list.add(v);
			}
		}
		return list;
	}

	@Override
	public void archiveVersion(Version version, boolean archive) {
		synchronized (this) {
			versions.get(version.getId()).archived = archive;
		}
		publish(archive ? new VersionArchiveEvent(version.getId()) : new VersionUnarchiveEvent(version.getId()));
	}

	@Override
	public void releaseVersion(Version version, boolean release) {
		synchronized (this) {
			versions.get(version.getId()).released = release;
		}
		publish(release ? new VersionReleaseEvent(version.getId()) : new VersionUnreleaseEvent(version.getId()));
	}

	@Override
	public synchronized Version editVersionDetails(Version version, String name, String description) {
		VersionImpl v = versions.get(version.getId());
		v.name = name;
		v.description = description;
		return v;
	}

	@Override
	public synchronized void editVersionReleaseDate(Version version, Date releaseDate) {
		versions.get(version.getId()).releaseDate = releaseDate;
	}

	@Override
	public synchronized void editVersionStartDate(Version version, Date startDate) {
		versions.get(version.getId()).startDate = startDate;
	}

	@Override
	public synchronized void editVersionStartReleaseDate(Version version, Date startDate, Date releaseDate) {
		VersionImpl v = versions.get(version.getId());
		v.startDate = startDate;
		v.releaseDate = releaseDate;
	}
}
