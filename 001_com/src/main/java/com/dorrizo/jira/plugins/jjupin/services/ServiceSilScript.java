package com.dorrizo.jira.plugins.jjupin.services;

/**
 * A SIL service as Jira holds it: its name, its delay in milliseconds, the user it runs as and the
 * SIL script it runs. Services are ordered and equal by their Jira service id.
 */
public class ServiceSilScript implements Comparable<ServiceSilScript> {

	private long id;
	private String name;
	private long delay;
	private String user;
	private String path;

	public ServiceSilScript(long id, String name, long delay, String user, String path) {
		this.id = id;
		this.name = name;
		this.delay = delay;
		this.user = user;
		this.path = path;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getDelay() {
		return delay;
	}

	public void setDelay(long delay) {
		this.delay = delay;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public int compareTo(ServiceSilScript o) {
		return Long.compare(id, o.id);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ServiceSilScript && ((ServiceSilScript) o).id == id;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}

	@Override
	public String toString() {
		return String.format("ServiceSilScript [id=%s, name=%s, delay=%s, user=%s, path=%s]", id, name, delay, user, path);
	}
}
