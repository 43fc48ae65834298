/*
 * No-op backend used when the scheduler is unavailable. Starting logs a notice, scheduling logs an
 * error and returns false, and stopping or deleting does nothing.
 */
package com.dorrizo.jira.commons.silrunner.impl;

import com.dorrizo.jira.commons.silrunner.SILJobDef;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NullSilScheduleImpl implements SilScheduleImpl{
	private final static Log LOG = LogFactory.getLog(NullSilScheduleImpl.class);
	
	@Override
	public void start() {
		LOG.info("JJUPIN: SCHEDULER NOT SUPPORTED, please upgrade to JIRA 6.3 (min) to enable scheduling support");
	}

	@Override
	public void stop() {
	}

	@Override
	public List<SILJobDef> getSILJobs() {
		return null;
	}
	
	@Override
	public boolean scheduleSILJob(String silProgram, String[] args, long secs, boolean repeatable) {
		LOG.error("SCHEDULER NOT SUPPORTED: "+silProgram);
		return false;
	}
	
	@Override
	public boolean scheduleSILJob(String silProgram, String[] args, String cronExpr) {
		LOG.error("SCHEDULER NOT SUPPORTED: "+silProgram);
		return false;
	}
	
	@Override
	public void deleteSILJob(String key) {
	}
	
}
