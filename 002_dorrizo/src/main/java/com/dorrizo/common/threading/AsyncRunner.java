package com.dorrizo.common.threading;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class allows for asynchronous submission of tasks and polling of results.
 * 
 * <p />Please note that you have to create / destroy and instance of this class when running a blocking job. <br />
 * The default number of threads is 3 and the default globally configured timeout is {@link #DEFAULT_TASK_TIMEOUT}. <br />
 * Caution is necessary wrt. timeouts. Make sure you provide timeouts for all blocking calls when implementing the 
 * Callable interface, else this is a highway to resource saturation.
 * 
 * <p />The default checkpoint, when timed out tasks are flushed is {@link #DEFAULT_CKPT_INTERVAL}. <br />
 * 
 * <p />Submit tasks and use the returned key to poll for execution completion. {@link FutureResult} objects associated 
 * with the execution are kept in an synchronized {@link HashMap} and the polled status is 
 * accesible through the {@link Future#isDone()} method. <br />
 * Tasks evicted by timeout are cancelled and removed from the registry.
 * 
 *  <p />This class creates an instance of the thread pool executor, an atomic integer (tasks counter) to 
 *  generate unique task ids and an internal class, running the clean-up part. <br />
 *  A call to the method {@link #shutdown()} makes sure that all resources are clean up.
 */
public class AsyncRunner {

	private static final Log LOG = LogFactory.getLog(AsyncRunner.class);
	
	private final ExecutorService executorPool;
	
	// synchronized map
	private final Map<Integer, FutureResult<?>> registeredResults;
	
	private final AtomicInteger counter;
	
	private final Janitor janitor;
	
	// configurable tuning
	private long configuredTaskTimeOut, checkpointInterval;
	
	// seconds time constants
	public static final long 
			SEC_PER_MIN = TimeUnit.MINUTES.toSeconds(1),
			MIN_PER_HOUR = TimeUnit.HOURS.toMinutes(1);
		
	/**
	 * 60 s * 60 min * 1000 = 3,600,000 ms, one hour. The checkpoint default is 5 * 60 * 1000 =
	 * 300,000 ms.
	 */
	public static final long 
			DEFAULT_TASK_TIMEOUT = SEC_PER_MIN * MIN_PER_HOUR * 1000,
			DEFAULT_CKPT_INTERVAL = 5 * SEC_PER_MIN * 1000; // every 5 min.
	
	/**
	 * Floors applied by the constructor: 60,000 ms for the task TTL and 10,000 ms between
	 * clean-ups.
	 */
	private static final long 
			MINIMAL_TASK_TIMEOUT = SEC_PER_MIN * 1000,
			MINIMAL_CKPT_INTERVAL = 10 * 1000;
	
	public static final int DEFAULT_NO_THRS = 3;

	/**
	 * Creates an async thread pool with the default threads number 
	 * and a default timeout of {@link #DEFAULT_TASK_TIMEOUT}.
	 */
	public AsyncRunner() {
		this(DEFAULT_NO_THRS, DEFAULT_TASK_TIMEOUT, DEFAULT_CKPT_INTERVAL);
	}
	
	/**
	 * Fine tuning for thread numbers.
	 * @param nThreads
	 */
	public AsyncRunner(int nThreads) {
		this(nThreads, DEFAULT_TASK_TIMEOUT, DEFAULT_CKPT_INTERVAL);
	}
	
	/**
	 * Non-positive values fall back to the defaults, too small values are raised to the minimum.
	 * @param nThreads number of worker threads.
	 * @param taskTimeout task time to live in ms.
	 * @param checkpointInterval interval between clean-ups in ms.
	 */
	public AsyncRunner(int nThreads, long taskTimeout, long checkpointInterval) {
		// Example: taskTimeout 0 or -5 gives 3,600,000 ms, 5,000 gives 60,000, and 120,000 stays
		// as given. The interval below follows the same scheme.
		if(taskTimeout <= 0) configuredTaskTimeOut = DEFAULT_TASK_TIMEOUT; else
			if(taskTimeout < MINIMAL_TASK_TIMEOUT) configuredTaskTimeOut = MINIMAL_TASK_TIMEOUT; 
			else configuredTaskTimeOut = taskTimeout;
		
		if(checkpointInterval <= 0) this.checkpointInterval = DEFAULT_CKPT_INTERVAL; else
			if(checkpointInterval < MINIMAL_CKPT_INTERVAL) this.checkpointInterval = MINIMAL_CKPT_INTERVAL;
			else this.checkpointInterval = checkpointInterval;
			
		// nThreads is not clamped; Executors rejects values below 1 with IllegalArgumentException.
		executorPool = Executors.newFixedThreadPool(nThreads);
		registeredResults = Collections.synchronizedMap(new HashMap<Integer, FutureResult<?>>());
		counter = new AtomicInteger(1);
		janitor = new Janitor();
		// The clean-up thread starts here, so every instance needs shutdown() to stop it.
		janitor.start();
		
		if(LOG.isDebugEnabled()) LOG.debug(String.format("AsyncRunner instance: %d, Task TTL %d ms, checkpoint at %d ms",
				nThreads, configuredTaskTimeOut, this.checkpointInterval));
	}
	
	/**
	 * Clean up resources.
	 */
	public void shutdown() {
		LOG.debug("Shutting down AsyncRunner instance");
		
		// Running and queued tasks are not cancelled; only new submissions are refused.
		executorPool.shutdown();
		janitor.shutdown();
		
		// join timeout
		try {
			// Waits at most the default 300,000 ms, whatever interval was configured.
			janitor.join(DEFAULT_CKPT_INTERVAL);
		} catch (InterruptedException ex) {
			LOG.error("Janitor failed to join", ex);
		}
	}
	
	/**
	 * Where the work is actually submitted.
	 * @param callable a task which you need to run.
	 * @return a unique key. Please note that this key is not the execution handle.
	 */
	public <T> int runTask(Callable<T> callable) {
		Future<T> future = executorPool.submit(callable);
		// The key is taken after submission, so a task may already be done when it is registered.
		// Keys start at 1 and wrap to negative after Integer.MAX_VALUE.
		int key = counter.getAndIncrement();
		registeredResults.put(key, new FutureResult<T>(future));
		if(LOG.isDebugEnabled()) LOG.debug(String.format("Registered task %d", key));
		return key;
	}
	
	/**
	 * Poll if the task execution ended.
	 * @param key the task id.
	 * @return true if the execution ended, else false.
	 */
	public boolean hasResult(int key) {
		FutureResult futureResult = registeredResults.get(key);
		return futureResult != null && futureResult.getFuture().isDone();
	}
	
	/**
	 * @param key the task id.
	 * @return the registration time of the task in ms, or 0 if the task is not registered.
	 */
	public long getTaskStartTime(int key) {
		FutureResult futureResult = registeredResults.get(key);
		return futureResult != null ? futureResult.timestamp : 0L;
	}
	
	/**
	 * Non-blocking retrieval of a finished task's result; the task is unregistered once its result is returned.
	 * @param key the task id.
	 * @return the result, or null if the task is unknown, not finished yet or failed.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getResult(int key) {
		FutureResult<?> futureResult = registeredResults.get(key);
		
		// did we had such a registration ?
		if(futureResult == null) {
			return null;
		}
		
		// finished ?
		try {
			if(!futureResult.getFuture().isDone()) {
				// may try again later
				return null;
			}
			
			// execution ok
			if(LOG.isDebugEnabled()) LOG.debug(String.format("Task execution (%d) ok, returning result.", key));
			// Removed before get(), so a failed task is reported once and later calls return null.
			// isDone() was checked, so get() does not block. A task whose result is null looks the
			// same as a pending one.
			registeredResults.remove(key);
			return (T) futureResult.getFuture().get();
		} catch (InterruptedException ex) {
			LOG.error(String.format("Task execution (%d) failed, interrupted.", key), ex);
			return null;
		} 	catch (ExecutionException ex) {
			LOG.error(String.format("Task execution (%d) failed, exec failed.", key), ex);
			return null;
		}
	}
	
	/**
	 * Poll for the registration status of a task.
	 * @param key task registered key.
	 * @return <b>false</b> if the task's result was collected, the task expired or was never seen before, else <b>true</b>.
	 */
	public boolean isRunning(int key) {
		FutureResult<?> futureResult = registeredResults.get(key);
		// Also true for finished tasks whose result has not been collected yet.
		return futureResult != null ? true : false;
	}
	
	/**
	 * Wrapper to hold futures execution.
	 */
	private class FutureResult<T> {
		private Future<T> future;
		private long timestamp;
		
		public FutureResult(Future<T> future) {
			this.future = future;
			this.timestamp = System.currentTimeMillis();
		}
		
		public Future<T> getFuture() {
			return future;
		}
		
		public boolean isExpired() {
			// Age counts from registration, so queue time counts too, and finished but uncollected
			// results also expire. Removal waits for the next checkpoint, so an entry can live up
			// to the TTL plus the interval.
			return System.currentTimeMillis() - timestamp > configuredTaskTimeOut;
		}
	}
	
	/**
	 * This inner class will regularly remove the expired tasks from the registry.
	 * <p />Even if the map is synchronized, in case of a flush, all operations on it are halted. <br />
	 * A call to the shutdown method is needed to stop this thread.
	 * <p />An exception should never be thrown during execution, but if happening, the primary thread will continue.
	 */
	private class Janitor extends Thread {
		
		private volatile boolean mustRun; 
		
		public Janitor() {
			mustRun = true;
		}

		/**
		 * Will sleep for {@link AsyncRunner#checkpointInterval} ms. after which it will cancel 
		 * and remove all expired tasks. 
		 */
		@Override
		public void run() {
			LOG.debug("Janitor thread started.");
			while(mustRun) {
				try {
					// shutdown() interrupts this sleep, and mustRun is re-checked, so no
					// checkpoint runs after it.
					Thread.sleep(checkpointInterval);
				} catch (InterruptedException ex) {}
				
				// perform checkpoint
				if(mustRun) {
					try {
						checkpoint();
					} catch (Throwable t) {
						LOG.warn(String.format("Janitor checkpoint ended in exception. We shall try after %d ms.",
								checkpointInterval));
					}
				}				
			}
			LOG.debug("Janitor thread stopped.");
		}
		
		/**
		 * This method should be called by the primary thread to stop the Janitor.
		 */
		public void shutdown() {
			LOG.debug("Janitor thread will shutdown.");
			mustRun = false;
			// interrupt the sleep
			this.interrupt();
		}
	}
	
	/**
	 * Will check all tasks for timeout and mark them as canceled.
	 */
	private void checkpoint() {		
		List<Integer> removedKeys = new ArrayList<Integer>();
		// Iterating a synchronized map's view requires holding its lock. This also blocks every
		// other registry call for the whole pass.
		synchronized (registeredResults) {
			for(Map.Entry<Integer, FutureResult<?>> entry : registeredResults.entrySet()) {
				if(entry.getValue().isExpired()) {
					// cancel(true) only stops callables that react to interrupts.
					entry.getValue().getFuture().cancel(true); // interrupt execution
					// Removal happens after the loop, because removing during iteration would
					// throw ConcurrentModificationException.
					removedKeys.add(entry.getKey());
				}
			}
			
			// remove expired
			for(Integer key : removedKeys) {
				registeredResults.remove(key);
			}
		}
	}
	
	/**
	 * @return the effective task time to live in ms.
	 */
	public long getConfiguredTaskTimeOut() {
		return configuredTaskTimeOut;
	}
}
