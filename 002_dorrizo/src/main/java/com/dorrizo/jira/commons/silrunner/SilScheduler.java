package com.dorrizo.jira.commons.silrunner;

import com.dorrizo.common.util.ClazzHelper;
import com.dorrizo.jira.commons.silrunner.impl.DefaultSilScheduleImpl;
import com.dorrizo.jira.commons.silrunner.impl.NullSilScheduleImpl;
import com.dorrizo.jira.commons.silrunner.impl.SilScheduleImpl;
import com.dorrizo.jira.commons.util.JiraUtils;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class SilScheduler {
	private final static Log LOG = LogFactory.getLog(SilScheduler.class);
	
	/**
	 * Only setup assigns this field, and every other method uses it, so setup must run before any
	 * scheduling call.
	 */
	private static SilScheduleImpl impl;
	
	private SilScheduler(){}
	
	public static void setup() {
		try {
			// Both must hold: the scheduler API class has to be loadable, and the JIRA version
			// string has to compare at or above "6.3".
			if(ClazzHelper.exists("com.atlassian.scheduler.SchedulerService") &&
					"6.3".compareTo(JiraUtils.getJiraVersion()) <= 0) {
				impl = new DefaultSilScheduleImpl();
			}
			else {
				impl = new NullSilScheduleImpl();
			}
			impl.start();
		}
		catch(Throwable t) {
			LOG.error("Could not start scheduler", t);
			impl = new NullSilScheduleImpl();
		}
	}
	
	public static void teardown() {
		try {
			impl.stop();
		}
		catch(Throwable t) {
			LOG.error("Could not stop scheduler", t);
		}
	}
	
	public static boolean scheduleSILJob(String silProgram, String[] args, long secs, boolean repeatable) {
		return impl.scheduleSILJob(silProgram, args, secs, repeatable);
	}
		
	public static boolean scheduleSILJob(String silProgram, String[] args, String cronExpr) {
		return impl.scheduleSILJob(silProgram, args, cronExpr);
	}
	
	public static List<SILJobDef> getSILJobs() {
		return impl.getSILJobs();
	}
	
	public static void deleteSILJob(String key) {
		impl.deleteSILJob(key);
	}
}
