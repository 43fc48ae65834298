/*
 * Contract shared by the scheduler-backed and no-op backends, which SilScheduler chooses between
 * in setup and then calls for every operation.
 */
package com.dorrizo.jira.commons.silrunner.impl;

import com.dorrizo.jira.commons.silrunner.SILJobDef;

import java.util.List;

public interface SilScheduleImpl {

	void start();

	void stop();

	List<SILJobDef> getSILJobs();

	boolean scheduleSILJob(String silProgram, String[] args, long secs, boolean repeatable);

	boolean scheduleSILJob(String silProgram, String[] args, String cronExpr);

	void deleteSILJob(String key);

}
