/*
 * Backs scheduling with the Atlassian SchedulerService. SIL jobs are registered under one job
 * runner key, and their ids are tracked in a shared set so they can be listed and removed.
 * Scheduling first checks that the script file is readable. It then packs the file, arguments,
 * schedule text and a single-shot flag into job parameters and submits the job to run once per
 * cluster. Listing looks up each tracked id in the service and sorts the jobs by next run.
 * SILJobRunner reads those parameters when a job fires and removes single-shot ids from the set.
 */
package com.dorrizo.jira.commons.silrunner.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import com.dorrizo.jira.commons.silrunner.SILJobDef;
import com.dorrizo.sil.lang.type.TimeInterval;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultSilScheduleImpl implements SilScheduleImpl{
	private final static Log LOG = LogFactory.getLog(DefaultSilScheduleImpl.class);

	/**
	 * Package-visible so SILJobRunner can remove finished single-shot jobs. It holds only ids
	 * scheduled through this class.
	 */
	static final Set<JobId> silJobs = Collections.synchronizedSet(new HashSet<JobId>());

	@Override
	public void start() {
		// Must run before any job fires, because the service routes jobs to the runner by this
		// key.
		getSchedulerService().registerJobRunner(SILJobRunner.KEY, new SILJobRunner());
	}

	@Override
	public void stop() {
		// Only jobs the service still knows are listed, so ids without details stay in the set.
		List<SILJobDef> jobs = getSILJobs();

		if(jobs != null) {
			for(SILJobDef def : jobs) {
				deleteSILJob(def.getKey());
			}
		}

		// Unregistered only after the listed jobs are removed.
		getSchedulerService().unregisterJobRunner(SILJobRunner.KEY);
	}

	@Override
	public boolean scheduleSILJob(String silProgram, String[] args, long secs, boolean repeatable) {
		if(secs <= 0){
			LOG.error("Invalid number of seconds as interval: "+secs);
			return false;
		}

		// For example, secs 90 gives 90000 ms and a first run 90 seconds from now; a repeating job
		// then recurs every 90000 ms.
		long ms = secs*1000;
		Date firstRun = new Date(System.currentTimeMillis()+ms);

		Schedule s = repeatable ? Schedule.forInterval(ms, firstRun) :	Schedule.runOnce(firstRun);

		String scheduleAsString = new TimeInterval(ms).toString();

		// The schedule text is "R " or "S " plus the interval, for repeating or single runs. Only
		// the single run is flagged single-shot.
		return scheduleSILJob(silProgram, args, s, repeatable ? "R " + scheduleAsString : "S " + scheduleAsString,
				!repeatable);
	}

	@Override
	public boolean scheduleSILJob(String silProgram, String[] args, String cronExpr) {
		// Cron jobs are never single-shot. Their schedule text is "C " plus the expression.
		return scheduleSILJob(silProgram, args, Schedule.forCronExpression(cronExpr), "C " + cronExpr, false);
	}

	@Override
	public List<SILJobDef> getSILJobs() {
		List<SILJobDef> ret = null;

		// Iterating a synchronized set must hold its lock, or concurrent adds and removes can
		// break the loop.
		synchronized(silJobs) {
			ret = new ArrayList<SILJobDef>(silJobs.size());

			for(JobId jid : silJobs) {
				JobDetails detail = getSchedulerService().getJobDetails(jid);
				// Ids the service returns no details for are skipped.
				if(detail == null) {
					continue;
				}
				ret.add(new SILJobDef(detail.getJobId().toString(), (String) detail.getParameters()
						.get(SILJobRunner.ARGS_SIL_SCHEDULE_INPUT), detail.getNextRunTime()));
			}
		}

		/* Sort it */
		Collections.sort(ret, new Comparator<SILJobDef>() {
			@Override
			public int compare(SILJobDef o1, SILJobDef o2) {
				// Jobs are ordered by next run time, earliest first; jobs with no next run come last.
				if(o1.getNextRun() == null || o2.getNextRun() == null) {
					return o1.getNextRun() == null ? (o2.getNextRun() == null ? 0 : 1) : -1;
				}
				return Long.compare(o1.getNextRun().getTime(), o2.getNextRun().getTime());
			}
		});

		return ret;
	}

	@Override
	public void deleteSILJob(String key) {
		// The key is turned back into a JobId as given. The set entry is removed in finally, so it
		// goes even when unscheduling throws.
		JobId jid = makeJobId(key);
		try {
			getSchedulerService().unscheduleJob(jid);
		}
		finally {
			silJobs.remove(jid);
		}
	}

	private boolean scheduleSILJob(String silProgram, String[] args, Schedule schedule, String scheduleInput,
			boolean isSingleShot) {
		File codeFile = new File(silProgram);
		if(!codeFile.exists() || !codeFile.isFile() || !codeFile.canRead()) {
			LOG.error(String.format("File >>%s<< is not reachable. Job script file should exist and should be readable.",silProgram));
			return false;
		}

		Map<String,Serializable> parameters = new HashMap<String,Serializable>();
		parameters.put(SILJobRunner.ARGS_SIL_JOB_CODEFILE, silProgram);
		// Null arguments are left out of the parameters, and SILJobRunner then supplies an empty
		// array.
		if(args != null) {
			parameters.put(SILJobRunner.ARGS_SIL_JOB_ARGUMENTS, args);
		}
		parameters.put(SILJobRunner.ARGS_SIL_SCHEDULE_INPUT, scheduleInput);
		parameters.put(SILJobRunner.ARGS_SIL_SINGLE_SHOT, isSingleShot);
		
		JobConfig jobConfig = JobConfig.forJobRunnerKey(SILJobRunner.KEY).
				withSchedule(schedule).
				withRunMode(RunMode.RUN_ONCE_PER_CLUSTER).
				withParameters(parameters);

		try {
			SchedulerService service = getSchedulerService();

			// The id is the path plus the argument list. For example, "/s/a.sil" with args x and y
			// gives "/s/a.sil [x, y]". The same program and arguments therefore always give the
			// same id, and the set keeps one entry for it.
			JobId jobId = makeJobId(silProgram, args);

			service.scheduleJob(jobId, jobConfig);

			silJobs.add(jobId);

			return true;
		}
		catch (Exception e) {
			LOG.error("Could not schedule job:"+silProgram);
		}

		return false;
	}

	private JobId makeJobId(String silProgram, String[] args) {
		return makeJobId(silProgram+" "+(args != null ? Arrays.toString(args) : ""));
	}
	
	private JobId makeJobId(String key) {
		return JobId.of(key);
	}

	private SchedulerService getSchedulerService() {
		// Falls back to the OSGi lookup when the plain component lookup returns null.
		SchedulerService ret = ComponentAccessor.getComponentOfType(SchedulerService.class);

		if(ret == null) {
			ret = ComponentAccessor.getOSGiComponentInstanceOfType(SchedulerService.class);
		}

		return ret;
	}

}
