/*
 * Runs a scheduled SIL job when the scheduler fires it. It reads the script path and arguments
 * from the parameters set by DefaultSilScheduleImpl, interprets the script with no issue and
 * without read-only mode, and reports the results in the job response. An unreadable script or any
 * exception gives a failed response, while a run whose result is not ok still returns success.
 * Once the script is found, single-shot jobs are dropped from the tracked set whatever the run's
 * outcome.
 */
package com.dorrizo.jira.commons.silrunner.impl;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.dorrizo.jira.commons.jira.utils.JiraEnvUtils;
import com.dorrizo.jira.commons.silrunner.UnifiedSilRunner;

import java.io.File;
import java.util.Arrays;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SILJobRunner implements JobRunner {
	private final static Log LOG = LogFactory.getLog(SILJobRunner.class);
	
	/**
	 * The key under which DefaultSilScheduleImpl registers this runner and submits every SIL job.
	 */
	public static JobRunnerKey KEY = JobRunnerKey.of(SILJobRunner.class.getName()); 
	
	/**
	 * Parameter names shared with DefaultSilScheduleImpl; a change on one side must be matched on
	 * the other.
	 */
	public static final String ARGS_SIL_JOB_CODEFILE = "sil.job.codefile"; 
	public static final String ARGS_SIL_JOB_ARGUMENTS = "sil.job.arguments";
	public static final String ARGS_SIL_SCHEDULE_INPUT = "sil.job.scheduleinput";
	public static final String ARGS_SIL_SINGLE_SHOT = "sil.singleshot";
	
	@Nullable
	public JobRunnerResponse runJob(JobRunnerRequest runnerRequest) {	
		File codeFile = getCodeFile(runnerRequest);
		if (codeFile == null) {
			String msg = "I Don't have any clue what I should execute, therefore I'm out of here";
			LOG.error(msg);
			return JobRunnerResponse.failed(msg);
		}
		
		String[] args = getArguments(runnerRequest);
		try {
			LOG.info(String.format("Started execution of the job >>%s<<", codeFile.getAbsolutePath()));
			UnifiedSilRunner usr = new UnifiedSilRunner(JiraEnvUtils.getActualSilHome(), false);
			// The program name combines the job id and the start time, so each run can be told
			// apart in the logs.
			usr.interpret(null,"sil-job-"+runnerRequest.getJobId()+"-"+runnerRequest.getStartTime(),codeFile,args);
			
			if(usr.isResultOk()) {
				LOG.info(String.format("Job >>%s<< has finished ok", codeFile.getAbsolutePath()));
			}
			
			String[] results = usr.getResultsAsStrings();
			if(results != null) {
				LOG.info(String.format("Job results are >>%s<<",Arrays.toString(results)));
			}
			
			return JobRunnerResponse.success(Arrays.toString(results));
		}
		catch (Exception ex) {
			String msg = String.format("Failed to execute the job (execution: >>%s<<)", codeFile.getAbsolutePath());
			LOG.error(msg, ex);
			return JobRunnerResponse.failed(msg);
		}
		finally {
			// Reached only after the file was found, since the early return above is outside the
			// try. It then removes a single-shot id whether the run succeeded or failed.
			if(isSingleShot(runnerRequest)) {
				DefaultSilScheduleImpl.silJobs.remove(runnerRequest.getJobId());
			}
		}
	}
	
	private boolean isSingleShot(JobRunnerRequest runnerRequest) {
		return (Boolean)runnerRequest.getJobConfig().getParameters().get(ARGS_SIL_SINGLE_SHOT);
	}
	
	private File getCodeFile(JobRunnerRequest runnerRequest) {
		String fileName = (String)runnerRequest.getJobConfig().getParameters().get(ARGS_SIL_JOB_CODEFILE);
		
		File codeFile = new File(fileName);
		
		if(!codeFile.exists() || !codeFile.isFile() || !codeFile.canRead()) {
			LOG.error(String.format("File >>%s<< is not reachable. Job script file should exist and should be readable.",codeFile.getAbsolutePath()));
			return null;
		}
		
		return codeFile;
	}
	
	private String[] getArguments(JobRunnerRequest runnerRequest) {
		String[] args = (String[])runnerRequest.getJobConfig().getParameters().get(ARGS_SIL_JOB_ARGUMENTS);
		// Missing arguments become an empty array.
		return (args == null) ? new String[0] : args;
	}
}
