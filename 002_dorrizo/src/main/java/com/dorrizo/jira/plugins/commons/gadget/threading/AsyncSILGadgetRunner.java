/*
 * Keeps one lazily created task runner for gadget SIL scripts and exposes it through static
 * methods. Each runTask overload wraps the work in an AsyncSILRunnerCallable and submits it to an
 * AsyncRunner sized from CommonsConfiguration. It then hands the returned key to the callable so
 * the callable can start. Callers later poll with that int key for running state, start time and
 * outcome. Building the instance also starts the message holder's janitor. Shutdown stops the
 * runner, drops the instance and tears the holder down, so a later call builds everything again.
 */
package com.dorrizo.jira.plugins.commons.gadget.threading;

import com.dorrizo.common.threading.AsyncRunner;
import com.dorrizo.jira.commons.jira.kconfig.CommonsConfiguration;
import com.dorrizo.sil.lang.SILScriptParameters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs scripts in different threads
 */
public final class AsyncSILGadgetRunner {

    private static final Log LOG = LogFactory.getLog(AsyncSILGadgetRunner.class);

    private AsyncRunner runner;

    /**
     * Volatile so that the unlocked first read in getInstance sees a fully built instance;
     * shutdown resets it to null.
     */
    private static volatile AsyncSILGadgetRunner inst = null;

    public static void init() {
        getInstance();
    }

    /**
     * Synchronized on the class, so submissions are serialized with each other and with shutdown,
     * which locks the same monitor.
     */
    public static synchronized int runTask(long id, String[] args) {
        return getInstance().runTaskInternal(id, args);
    }

    public static synchronized int runTask(AsyncSILRunnerCallable clbl) {
        return getInstance().runTaskInternal(clbl);
    }

    public static synchronized int runTask(long id, SILScriptParameters args) {
        return getInstance().runTaskInternal(id, args);
    }

    /**
     * The query methods are not synchronized, and after shutdown any of them builds a fresh runner
     * through getInstance.
     */
    public static AsyncSILRunnerOutcome getTaskResult(int taskKey) {
        return getInstance().getTaskResultInternal(taskKey);
    }

    public static <T> T getGenericTaskResult(int taskKey) {
        return getInstance().getGenericTaskResultInternal(taskKey);
    }

    public static boolean hasTaskResult(int taskKey) {
        return getInstance().hasTaskResultInternal(taskKey);
    }

    public static long getTaskStartTime(int taskKey) {
        return getInstance().getTaskStartTimeInternal(taskKey);
    }

    public static void shutdown() {
        synchronized (AsyncSILGadgetRunner.class) {
            if (inst == null) {
                return;
            }
            // Order: stop the runner, clear the instance so the next call rebuilds it, then stop
            // the janitor and clear stored messages.
            inst.shutdownInternal();
            inst = null;
            SILGadgetMessagesHolder.teardown();
        }
    }

    private AsyncSILGadgetRunner() {
        // The janitor starts before the runner exists, so message storage is ready before any task
        // can run.
        SILGadgetMessagesHolder.setup();
        runner = new AsyncRunner(
                CommonsConfiguration.getRunThreads()
                , CommonsConfiguration.getTimeToLive()
                , CommonsConfiguration.getCkptInterval());
    }

    /**
     * Double-checked locking: the common path reads the volatile field once without locking. Only
     * when it is null does it lock and check again, so two racing callers build a single instance.
     */
    private static AsyncSILGadgetRunner getInstance() {
        AsyncSILGadgetRunner result = inst;
        if (result == null) {
            synchronized (AsyncSILGadgetRunner.class) {
                if (inst == null) {
                    inst = new AsyncSILGadgetRunner();
                }
                result = inst;
            }
        }
        return result;
    }

    public static boolean isRunning(int taskKey) {
        return getInstance().isRunningInternal(taskKey);
    }

    private int runTaskInternal(AsyncSILRunnerCallable clbl) {
        // The key exists only after submission, so setup must run afterwards; the callable waits
        // in createResult until this key arrives.
        int key = runner.runTask(clbl);
        clbl.setup(key);
        return key;
    }

    private int runTaskInternal(long id, String[] args) {
        AsyncSILRunnerCallable clbl = new AsyncSILRunnerCallable(id, args);
        int key = runner.runTask(clbl);
        clbl.setup(key);
        return key;
    }

    private int runTaskInternal(long id, SILScriptParameters args) {
        AsyncSILRunnerCallable clbl = new AsyncSILRunnerCallable(id, args);
        int key = runner.runTask(clbl);
        clbl.setup(key);
        return key;
    }

    private <T> T getGenericTaskResultInternal(int taskKey) {
        return runner.getResult(taskKey);
    }

    private AsyncSILRunnerOutcome getTaskResultInternal(int taskKey) {
        return runner.getResult(taskKey);
    }

    private boolean hasTaskResultInternal(int taskKey) {
        return runner.hasResult(taskKey);
    }

    private long getTaskStartTimeInternal(int taskKey) {
        return runner.getTaskStartTime(taskKey);
    }

    private void shutdownInternal() {
        runner.shutdown();
    }

    private boolean isRunningInternal(int taskKey) {
        return runner.isRunning(taskKey);
    }
}
