/*
 * Static entry point for scheduling SIL programs: setup picks a backend, starts it, and every
 * later call delegates to that backend until teardown stops it. The scheduler-backed
 * implementation is chosen only when the Atlassian scheduler class is on the classpath and the
 * reported Jira version is 6.3 or higher. Otherwise, or when choosing or starting throws, the
 * no-op backend is used. setup must run before the other methods, because the backend field is
 * assigned nowhere else.
 */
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
	 * Shared by all callers and replaced on each setup call.
	 */
	private static SilScheduleImpl impl;
	
	private SilScheduler(){}
	
	public static void setup() {
		try {
			if(ClazzHelper.exists("com.atlassian.scheduler.SchedulerService") &&
					isAtLeast63(JiraUtils.getJiraVersion())) {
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
	
	/**
	 * Compares only the first two dot-separated parts, reading the leading digits of each.
	 * "6.3.15" gives 6 and 3, so true. "6.2-m1" gives 6 and 2, so false. "10" gives 10 and 0, so
	 * true.
	 */
	private static boolean isAtLeast63(String version) {
		String[] parts = version.split("\\.");
		int major = leadingInt(parts[0]);
		int minor = parts.length > 1 ? leadingInt(parts[1]) : 0;
		return major > 6 || (major == 6 && minor >= 3);
	}
	
	/**
	 * Returns the leading run of digits as an int, or 0 when the string is empty or starts with a
	 * non-digit; for example, "2-m1" gives 2.
	 */
	private static int leadingInt(String s) {
		int i = 0;
		while(i < s.length() && Character.isDigit(s.charAt(i))) {
			i++;
		}
		return i == 0 ? 0 : Integer.parseInt(s.substring(0, i));
	}
	
	/**
	 * Failures while stopping are logged rather than rethrown, so shutdown goes on.
	 */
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
