/*
 * Runs SIL script checks, SIL script executions and arbitrary JiraCallable tasks in the background
 * through one lazily built, process-wide AsyncRunner. The runner is sized from the
 * CommonsConfiguration thread count, time to live and checkpoint interval. Each submit returns an
 * int key that callers later pass to hasTaskResult, getTaskResult or getGenericTaskResult. The
 * three submit methods are static synchronized, so submissions serialize on the class lock that
 * also guards instance creation and shutdown.
 */
package com.dorrizo.jira.commons.threading;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.security.JiraAuthenticationContextImpl;
import com.dorrizo.common.threading.AsyncResult;
import com.dorrizo.common.threading.AsyncRunner;
import com.dorrizo.jira.commons.jira.kconfig.CommonsConfiguration;
import com.dorrizo.jira.commons.jira.utils.JiraEnvUtils;
import com.dorrizo.jira.commons.silrunner.UnifiedSilRunner;
import com.dorrizo.sil.lang.SILScriptParameters;
import com.dorrizo.sil.lang.SILScriptSource;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommonAsyncRunner {
	private static final Log LOG = LogFactory.getLog(CommonAsyncRunner.class);

	private AsyncRunner runner;
	/**
	 * Volatile so the unlocked read in getInstance sees an instance fully built by another thread;
	 * shutdown resets it to null.
	 */
	private static volatile CommonAsyncRunner inst = null;

    public static void init() {
        getInstance();
    }
	
	public static synchronized int runCheckTask(final SILScriptSource source) {
		 return getInstance().runCheckTaskInternal(source);
	}
	
	public static synchronized int runExecuteTask(final MutableIssue issue,
            final SILScriptSource source,
            final SILScriptParameters prms, final Map<String, ?> metaInfo) {
		return getInstance().runExecuteTaskInternal(issue, source, prms, metaInfo);
	}
	
	public static synchronized int runTask(JiraCallable task) {
		return getInstance().runTaskInternal(task);
	}
	
	private int runTaskInternal(JiraCallable<?> task) {
		return this.runner.runTask(task);
	}

	/**
	 * Not synchronized; getInstance alone guards creation, so a call after shutdown builds a new
	 * runner rather than reading the old one.
	 */
	public static AsyncResult getTaskResult(int taskKey) {
		return getInstance().getTaskResultInternal(taskKey);
	}
	
	public static boolean hasTaskResult(int taskKey) {
		return getInstance().hasTaskResultInternal(taskKey);
	}

	/**
	 * The cast is unchecked: a T that does not match the stored result fails only where the caller
	 * uses the value.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getGenericTaskResult(int taskKey) {
		return (T) getInstance().getGenericTaskResultInternal(taskKey);
	}
	
	private <T> T getGenericTaskResultInternal(int taskKey) {
		return (T) this.runner.getResult(taskKey);
	}
	
	/**
	 * Calling this with no instance does nothing. Afterwards the instance is dropped, so the next
	 * call builds a fresh runner from current configuration.
	 */
	public static void shutdown() {
		synchronized(CommonAsyncRunner.class) {
			if (inst == null) {
				return;
			}
			inst.shutdownInternal();
			inst = null;
		}
	}

	private CommonAsyncRunner() {
        this.runner = new AsyncRunner(CommonsConfiguration.getRunThreads(),
                CommonsConfiguration.getTimeToLive(),
                CommonsConfiguration.getCkptInterval());
	}
	
	private static CommonAsyncRunner getInstance() {
		// Double-checked locking: the volatile field is read once without locking, and only when
		// it is null is the class lock taken and the field rechecked, so two racing callers build
		// a single instance.
		CommonAsyncRunner result = inst;
		if (result == null ) {
			synchronized(CommonAsyncRunner.class) {
				if (inst == null) {
					inst = new CommonAsyncRunner();
				}
				result = inst;
			}
		}
		return result;
	}

	private int runCheckTaskInternal(final SILScriptSource source) {
		// Built on the submitting thread, so the JiraCallable default constructor records the user
		// returned by CurrentUserHelper.getLoggedInUser at submission time, and call() later
		// installs that user on the worker thread.
		JiraCallable<AsyncResult> clbl = new JiraCallable<AsyncResult>() {
			@Override
			public AsyncResult createResult() throws Exception {
				try {
                    // Each run first calls clearRequestCache and then builds a new
                    // UnifiedSilRunner on the current SIL home.
                    JiraAuthenticationContextImpl.clearRequestCache();
					UnifiedSilRunner runner = new UnifiedSilRunner(JiraEnvUtils.getActualSilHome(), false);
					runner.verify(source);
					// An empty string array marks a successful check; any exception is logged and
					// its message becomes the result instead.
					return new AsyncResult(new String[0]);
				} catch (Exception e) {
					LOG.error("Checking sil script failed.", e);
					return new AsyncResult(e.getMessage());
				}
			}
		};
		return runner.runTask(clbl);
	}

	private int runExecuteTaskInternal(final MutableIssue issue,
            final SILScriptSource source,
            final SILScriptParameters args,
            final Map<String, ?> metaInfo) {
		JiraCallable<AsyncResult> clbl = new JiraCallable<AsyncResult>() {
			@Override
			public AsyncResult createResult() throws Exception {
				try {
                    JiraAuthenticationContextImpl.clearRequestCache();
		                UnifiedSilRunner runner = new UnifiedSilRunner(JiraEnvUtils.getActualSilHome(), false);
		                runner.interpret(issue, null, source, args, metaInfo);
					String[] res = runner.getResultsAsStrings();
					// A null result list is turned into an empty array, so a successful run yields
					// an array.
					if (res == null) {
						return new AsyncResult(new String[0]);
					}
					return new AsyncResult(res);
				} catch (Exception e) {
					LOG.error("Running sil script failed.", e);
					return new AsyncResult(e.getMessage());
				}
			}
		};
		return runner.runTask(clbl);
	}
	
	private AsyncResult getTaskResultInternal(int taskKey) {
		return (AsyncResult) this.runner.getResult(taskKey);
	}
	
	private boolean hasTaskResultInternal(int taskKey) {
		return this.runner.hasResult(taskKey);
	}

	private void shutdownInternal() {
		this.runner.shutdown();
	}
}
