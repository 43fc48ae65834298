/*
 * Runs SIL scripts asynchronously through a lazily created singleton that wraps an AsyncRunner
 * sized from SilConfiguration, and returns integer task keys that callers use to poll for results.
 * Creating the singleton also starts the message holder's janitor thread. Shutdown stops the
 * runner, clears the instance and tears the holder down, so a later call builds a fresh one. For
 * script tasks the key is known only after submission, so the callable blocks until setup delivers
 * it, then binds it to its worker thread so messages added during the script are filed under that
 * key.
 */
package com.dorrizo.jira.plugins.jjupin.threading;

import com.atlassian.jira.issue.index.DefaultIndexManager;
import com.atlassian.jira.security.JiraAuthenticationContextImpl;
import com.dorrizo.common.threading.AsyncRunner;
import com.dorrizo.jira.commons.threading.JiraCallable;
import com.dorrizo.jira.plugins.commons.gadget.services.RunGadgetSilScriptServiceImpl;
import com.dorrizo.jira.plugins.jjupin.sil.SilConfiguration;
import com.dorrizo.sil.lang.ArrayInputParameters;
import com.dorrizo.sil.lang.SILScriptParameters;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class AsyncJJupinRunner {
    private static final Log  LOG       = LogFactory.getLog(AsyncJJupinRunner.class);
    private AsyncRunner       runner;
    /**
     * Volatile so the unsynchronized first read in getInstance sees a fully constructed instance;
     * shutdown sets it back to null.
     */
    private static volatile AsyncJJupinRunner inst      = null;

    /**
     * Creates the singleton, and with it the worker pool and janitor thread, ahead of the first
     * task.
     */
    public static void init() {
        AsyncJJupinRunner.getInstance();
    }

    /**
     * Static synchronized locks the class monitor, the same one shutdown uses, so submissions are
     * serialized with each other and with shutdown.
     */
    public static synchronized int runTask( final long id, final String[] args ) {
        return AsyncJJupinRunner.getInstance().runTaskInternal(id, args);
    }

    public static synchronized int runTask( final JiraCallable task ) {
        return AsyncJJupinRunner.getInstance().runTaskInternal(task);
    }

    public static synchronized int runTask( final long id, final SILScriptParameters args ) {
        return AsyncJJupinRunner.getInstance().runTaskInternal(id, args);
    }

    public static String[] getTaskResult( final int taskKey ) {
        return AsyncJJupinRunner.getInstance().getTaskResultInternal(taskKey);
    }
    
    public static <T> T getGenericTaskResult( final int taskKey ) {
        return AsyncJJupinRunner.getInstance().getGenericTaskResultInternal(taskKey);
    }
    
    public static boolean hasTaskResult( final int taskKey ) {
        return AsyncJJupinRunner.getInstance().hasTaskResultInternal(taskKey);
    }

    /**
     * The null check under the class lock turns a second shutdown into a no-op; once the lock is
     * released, the next getInstance builds a new runner and starts a new janitor.
     */
    public static void shutdown() {
        synchronized (AsyncJJupinRunner.class) {
            if (inst == null) {
                return;
            }
            inst.shutdownInternal();
            inst = null;
            JJupinMessagesHolder.teardown();
        }
    }

    /**
     * private to enforce singleton pattern.
     */
    private AsyncJJupinRunner() {
        // The janitor is started here and stopped in shutdown, so its lifetime matches this
        // instance's.
        JJupinMessagesHolder.setup();
        this.runner = new AsyncRunner(SilConfiguration.getRunThreads(), SilConfiguration.getTimeToLive(),
                SilConfiguration.getCheckpointInterval());
    }

    /**
     *  Get the singleton instance.
     */
    private static AsyncJJupinRunner getInstance() {
        // Double-checked locking: the local copy avoids a second volatile read on the fast path,
        // and the inner check stops two threads that both saw null from building two instances.
        AsyncJJupinRunner result = AsyncJJupinRunner.inst;
        if (result == null) {
            synchronized (AsyncJJupinRunner.class) {
                if (AsyncJJupinRunner.inst == null) {
                    AsyncJJupinRunner.inst = new AsyncJJupinRunner();
                }
                result = AsyncJJupinRunner.inst;
            }
        }
        return result;
    }

    /**
     *  Runs the callable.
     */
    private int runTaskInternal( final JiraCallable task ) {
        return this.runner.runTask(task);
    }
    
    private int runTaskInternal( final long id, final String[] args ) {
        final AsyncJJupinRunnerCallable callable = new AsyncJJupinRunnerCallable(id, args);
        // The key exists only after submission, so a worker may start the callable before the key
        // is known; setup then ends its wait in createResult.
        final int key = this.runTaskInternal(callable);
        callable.setup(key);
        return key;
    }

    private int runTaskInternal( final long id, final SILScriptParameters args ) {
        final AsyncJJupinRunnerCallable callable = new AsyncJJupinRunnerCallable(id, args);
        // Same submit-then-setup order as the String[] overload.
        final int key = this.runTaskInternal(callable);
        callable.setup(key);
        return key;
    }

    private <T> T getGenericTaskResultInternal( final int taskKey ) {
        return this.runner.getResult(taskKey);
    }
    
    private String[] getTaskResultInternal( final int taskKey ) {
        return this.runner.getResult(taskKey);
    }
    
    private boolean hasTaskResultInternal( final int taskKey ) {
        return this.runner.hasResult(taskKey);
    }

    private void shutdownInternal() {
        this.runner.shutdown();
    }

    /**
     * tkey and initialized are volatile because setup writes them on the submitting thread while
     * createResult reads them on a worker.
     */
    class AsyncJJupinRunnerCallable extends JiraCallable<String[]> {

        private static final long DEFAULT_START_TIMEOUT = 1000;

        private static final int DEFAULT_TRIES = 60;
        
        final long id;

        final SILScriptParameters args;

        final Object    lock    = new Object();

        volatile int    tkey    = 0;

        volatile boolean    initialized = false;

        AsyncJJupinRunnerCallable( final long id, final String[] args ) {
            this.id = id;
            // The array is wrapped so both constructors leave args as SILScriptParameters for the
            // script service.
            this.args = new ArrayInputParameters(args);
            this.initialized = false;
        }

        AsyncJJupinRunnerCallable( final long id, final SILScriptParameters args ) {
            this.id = id;
            this.args = args;
            this.initialized = false;
        }

        @Override
        public String[] createResult() throws Exception {
            try {
                int counter = 0;
                // Waits at most 60 tries of 1000 ms, about 60 s, for setup; if it never arrives
                // the script runs with key 0. Interruption abandons the task; any other exception
                // ends the wait early.
                while (!initialized && counter < DEFAULT_TRIES) {
                    // A notify and a timeout both count as a try, and the loop rechecks
                    // initialized, so a notify sent before wait began costs at most one 1000 ms
                    // wait.
                    synchronized (lock) {
                        lock.wait(DEFAULT_START_TIMEOUT);
                        counter++;
                    }
                }
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                throw e;
            } catch (final Throwable ignored) {
            }
            try {
                // Binds this worker thread to the task key so JJupinMessagesHolder.addMessage
                // calls made during the script land under it; the request cache and thread-local
                // searchers are cleared first so state cached on this thread earlier is not reused
                // by the script.
                JJupinMessagesHolder.setupThread(tkey);
                JiraAuthenticationContextImpl.clearRequestCache();
                DefaultIndexManager.flushThreadLocalSearchers();
                final String[] res = new RunGadgetSilScriptServiceImpl().run(this.id, this.args);
                // A null script result becomes a one-element array holding an empty string, and a
                // failure becomes a one-element array holding the exception message, so this
                // method never returns null.
                if( res != null ){
                    return res;
                }
                return new String[] { "" };
            } catch (final Exception e) {
                LOG.error("Running sil script failed.", e);
                return new String[] { e.getMessage() };
            }
        }

        /**
         * tkey is written before initialized, so a worker that sees initialized true also sees the
         * key; notify is called while holding lock, as Object.notify requires.
         */
        public void setup( final int tkey ) {
            this.tkey = tkey;
            this.initialized = true;
            synchronized (lock) {
                lock.notify();
            }
        }
    }
}
