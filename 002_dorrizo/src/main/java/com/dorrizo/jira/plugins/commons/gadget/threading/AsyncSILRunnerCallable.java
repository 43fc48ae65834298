/*
 * Runs one saved SIL script by id on a runner thread and wraps its string results, or its failure,
 * in an AsyncSILRunnerOutcome. The task may start before its submitter knows the task key. So
 * createResult first waits on a private lock until setup delivers the key. It then binds that key
 * to the thread for progress messages and clears request-scoped caches before running the script.
 */
package com.dorrizo.jira.plugins.commons.gadget.threading;

import com.atlassian.jira.issue.index.DefaultIndexManager;
import com.atlassian.jira.security.JiraAuthenticationContextImpl;
import com.dorrizo.jira.commons.threading.JiraCallable;
import com.dorrizo.jira.plugins.commons.gadget.services.RunGadgetSilScriptServiceImpl;
import com.dorrizo.sil.lang.ArrayInputParameters;
import com.dorrizo.sil.lang.SILScriptParameters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AsyncSILRunnerCallable extends JiraCallable<AsyncSILRunnerOutcome> {

    private static final Log LOG = LogFactory.getLog(AsyncSILRunnerCallable.class);
    private static final long DEFAULT_START_TIMEOUT = 1000L; //1 second
    /**
     * Sixty waits of DEFAULT_START_TIMEOUT each, so the wait for setup is bounded at about one
     * minute.
     */
    private static final int DEFAULT_TRIES = 60 * 1;

    final long id;
    final SILScriptParameters args;
    final Object lock;

    /**
     * Stays 0 until setup runs; volatile because setup and createResult run on different threads.
     */
    volatile int tkey;
    volatile boolean initialized;

    protected AsyncSILRunnerCallable(long id, String[] args) {
        this.lock = new Object();
        this.tkey = 0;
        this.id = id;
        this.args = new ArrayInputParameters(args);
        this.initialized = false;
    }

    protected AsyncSILRunnerCallable(long id, SILScriptParameters args) {
        this.lock = new Object();
        this.tkey = 0;
        this.id = id;
        this.args = args;
        this.initialized = false;
    }

    /**
     * Stores the task key and wakes up the waiting task
     *
     * @param tkey - the task key
     */
    public void setup(int tkey) {
        this.tkey = tkey;
        this.initialized = true;
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public AsyncSILRunnerOutcome createResult() throws Exception {
        try {
            int counter = 0;
            // The timed wait checks initialized again every second, so a notify sent between the
            // check and the wait delays the start by at most a second. After 60 tries the task
            // proceeds anyway, with tkey possibly still 0.
            while (!initialized && counter < DEFAULT_TRIES) {
                synchronized (lock) {
                    lock.wait(DEFAULT_START_TIMEOUT);
                    counter++;
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing, so code further up the thread can
            // still see the interrupt.
            Thread.currentThread().interrupt();
            throw e;
        } catch (Throwable t) {
            //Safe to proceed
        }
        try {
            SILGadgetMessagesHolder.setupThread(tkey);
            // Clears cached authentication data and thread-local index searchers, so the script
            // starts without such state left on this thread.
            JiraAuthenticationContextImpl.clearRequestCache();
            DefaultIndexManager.flushThreadLocalSearchers();
            return new AsyncSILRunnerOutcome(getRunResults());
        } catch (Exception e) {
            String msg = "Running SIL script failed.";
            LOG.error(msg, e);
            return new AsyncSILRunnerOutcome(msg + " Please check the LOG for details.", e);
        }
    }

    protected String[] getRunResults() {
        final RunGadgetSilScriptServiceImpl svc = new RunGadgetSilScriptServiceImpl();
        return svc.run(id, args);
    }

    protected long getId() {
        return id;
    }

    protected SILScriptParameters getArgs() {
        return args;
    }
}
