// The host's project versions (part of the host stand-in: Jira is not rebuilt).
package host.jira;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;

/**
 * The versions of the projects, in their order within each project, with their dates and their archived and
 * released flags.
 */
public class Versions implements VersionManager {

	/** A version as the host stores it. */
	public static class VersionImpl implements Version {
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

	private final List<VersionImpl> versions = new ArrayList<VersionImpl>();
	private long nextId = 10000;

	/** Adds the version after the one of the given id, or last in its project. */
	@Override
	public synchronized Version createVersion(String name, Date releaseDate, String description, Long projectId, Long scheduleAfterVersion) {
		VersionImpl v = new VersionImpl(nextId++, projectId, name, description, releaseDate);
		int at = versions.size();
		for (int i = 0; i < versions.size(); i++) {
			if (versions.get(i).getId().equals(scheduleAfterVersion)) {
				at = i + 1;
			}
		}
		versions.add(at, v);
		return v;
	}

	@Override
	public synchronized Version getVersion(Long id) {
		for (VersionImpl v : versions) {
			if (v.id.equals(id)) {
				return v;
			}
		}
		return null;
	}

	@Override
	public synchronized Version getVersion(Long projectId, String versionName) {
		for (VersionImpl v : versions) {
			if (v.projectId.equals(projectId) && v.name.equalsIgnoreCase(versionName)) {
				return v;
			}
		}
		return null;
	}

	@Override
	public synchronized List<Version> getVersions(Project project) {
		List<Version> l = new ArrayList<Version>();
		for (VersionImpl v : versions) {
			if (v.projectId.equals(project.getId())) {
				l.add(v);
			}
		}
		return l;
	}

	@Override
	public synchronized void archiveVersion(Version version, boolean archive) {
		((VersionImpl) getVersion(version.getId())).archived = archive;
	}

	@Override
	public synchronized void releaseVersion(Version version, boolean release) {
		((VersionImpl) getVersion(version.getId())).released = release;
	}

	@Override
	public synchronized Version editVersionDetails(Version version, String name, String description) {
		VersionImpl v = (VersionImpl) getVersion(version.getId());
		v.name = name;
		v.description = description;
		return v;
	}

	@Override
	public synchronized void editVersionReleaseDate(Version version, Date releaseDate) {
		((VersionImpl) getVersion(version.getId())).releaseDate = releaseDate;
	}

	@Override
	public synchronized void editVersionStartDate(Version version, Date startDate) {
		((VersionImpl) getVersion(version.getId())).startDate = startDate;
	}

	@Override
	public synchronized void editVersionStartReleaseDate(Version version, Date startDate, Date releaseDate) {
		editVersionStartDate(version, startDate);
		editVersionReleaseDate(version, releaseDate);
	}
}
