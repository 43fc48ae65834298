// The host's scheduler service (part of the host stand-in: Jira is not rebuilt).
package host.jira;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.CronExpression;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;

/**
 * Runs the jobs scheduled for the registered job runners at their schedule: once, at an interval, or at the
 * times of a cron expression. A job whose runner is not registered when it falls due is skipped.
 */
public class HostScheduler implements SchedulerService {

	private static final Log LOG = LogFactory.getLog(HostScheduler.class);

	private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
	private final Map<JobRunnerKey, JobRunner> runners = new HashMap<JobRunnerKey, JobRunner>();
	/**
	 * Jobs live only in this map and are lost on shutdown, while Jira's scheduler keeps its
	 * cluster-wide jobs in the database.
	 */
	private final Map<JobId, Job> jobs = new HashMap<JobId, Job>();

	private class Job implements JobDetails, JobRunnerRequest {
		final JobId id;
		final JobConfig config;
		final CronExpression cron;
		volatile Date next;
		volatile Date start;
		ScheduledFuture<?> future;

		Job(JobId id, JobConfig config) throws ParseException {
			this.id = id;
			this.config = config;
			Schedule s = config.getSchedule();
			this.cron = s.getCronExpression() == null ? null : new CronExpression(s.getCronExpression());
			this.next = cron != null ? cron.getNextValidTimeAfter(new Date())
					: s.getFirstRunTime() != null ? s.getFirstRunTime() : new Date();
		}

		void plan() {
			long delay = Math.max(0, next.getTime() - System.currentTimeMillis());
			future = executor.schedule(this::run, delay, TimeUnit.MILLISECONDS);
		}

		void run() {
			start = new Date();
			JobRunner runner;
			synchronized (HostScheduler.this) {
				runner = runners.get(config.getJobRunnerKey());
			}
			if (runner != null) {
				try {
					// The response that runJob returns is dropped, so no outcome of a run is kept,
					// where Jira's scheduler stores it as the job's last run details.
					runner.runJob(this);
				} catch (RuntimeException e) {
					LOG.error("Job " + id + " failed", e);
				}
			}
			synchronized (HostScheduler.this) {
				if (jobs.get(id) != this) {
					return;
				}
				Long interval = config.getSchedule().getIntervalInMillis();
				next = cron != null ? cron.getNextValidTimeAfter(new Date())
						: interval != null && interval > 0 ? new Date(start.getTime() + interval) : null;
				if (next == null) {
					jobs.remove(id);
				} else {
					plan();
				}
			}
		}

		@Override
		public JobId getJobId() {
			return id;
		}

		@Override
		public Map<String, Serializable> getParameters() {
			return config.getParameters();
		}

		@Override
		public Date getNextRunTime() {
			return next;
		}

		@Override
		public Date getStartTime() {
			return start;
		}

		@Override
		public JobConfig getJobConfig() {
			return config;
		}
	}

	@Override
	public synchronized void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
		runners.put(jobRunnerKey, jobRunner);
	}

	@Override
	public synchronized void unregisterJobRunner(JobRunnerKey jobRunnerKey) {
		runners.remove(jobRunnerKey);
	}

	@Override
	public synchronized void scheduleJob(JobId jobId, JobConfig jobConfig) throws SchedulerServiceException {
		Job job;
		try {
			job = new Job(jobId, jobConfig);
		} catch (ParseException e) {
			throw new SchedulerServiceException("Invalid cron expression: " + e.getMessage());
		}
		unscheduleJob(jobId);
		jobs.put(jobId, job);
		job.plan();
	}

	@Override
	public synchronized void unscheduleJob(JobId jobId) {
		Job job = jobs.remove(jobId);
		if (job != null) {
			job.future.cancel(false);
		}
	}

	@Override
	public synchronized JobDetails getJobDetails(JobId jobId) {
		return jobs.get(jobId);
	}

	public void shutdown() {
		executor.shutdownNow();
	}
}
