/*
 * Holds one listed scheduled job: its key, the schedule text it was created with, and its next run
 * time, which may be null.
 */
package com.dorrizo.jira.commons.silrunner;

import java.util.Date;

public class SILJobDef {
	private String key;
	private String schedule;
	private Date nextRun;
	
	public SILJobDef(String key, String schedule, Date nextRun) {
		this.key = key;
		this.schedule = schedule;
		this.nextRun = nextRun;
	}
	
	public String getKey() {
		return key;
	}
	
	public String getSchedule() {
		return schedule;
	}
	
	public Date getNextRun() {
		return nextRun;
	}
}
