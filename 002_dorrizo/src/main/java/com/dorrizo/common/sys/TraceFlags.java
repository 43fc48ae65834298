/*
 * Keeps a process-wide table of named integer trace flags, loaded once from a properties resource
 * and changeable at run time. Every static accessor goes through getInstance, which builds the
 * single instance lazily under a read/write lock. reload drops that instance, so the next access
 * re-reads the resource and discards values set with setValue. A flag that was never loaded or set
 * reads as 0, so isNotSet holds for it and isSet does not.
 */
package com.dorrizo.common.sys;

import com.dorrizo.common.util.ResourceUtils;
import com.dorrizo.common.util.StringUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TraceFlags {

	private static final Log LOG = LogFactory.getLog(TraceFlags.class);
	private static TraceFlags instance;
	private static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	public static final String DEFAULT_CONFIG_FILE_NAME = "/traceflags.properties";
	private Map<String, Integer> flags;

	private TraceFlags() {
		this.flags = Collections.synchronizedMap(new HashMap<String, Integer>());
		initialize();
	}

	/**
	 * Checks under the read lock. If no instance exists it releases the read lock, because a read
	 * lock can't be upgraded, then takes the write lock and checks again, since another thread may
	 * have built the instance in the meantime. Taking the read lock before releasing the write
	 * lock downgrades without a gap, so reload can't clear the instance before it is returned.
	 */
	private static TraceFlags getInstance() {
		lock.readLock().lock();
		try {
			if (instance == null) {
				lock.readLock().unlock();
				// then lock writing
				lock.writeLock().lock();
				try {
					if (instance == null) {
						instance = new TraceFlags();
					}
				} finally {
					// and lock reading again
					lock.readLock().lock();
					// and unlock writing
					lock.writeLock().unlock();
				}
			}
			return instance;
		} finally {
			lock.readLock().unlock();
		}
	}

	private int getFlagValue(final String tflag) {
		final Integer x = flags.get(tflag);
		if (x != null) {
			return x.intValue();
		}
		return 0;
	}

	public static int getValue(final String tflag) {
		return getInstance().getFlagValue(tflag);
	}

	public static void setValue(final String tflag, final int val) {
		getInstance().flags.put(tflag, val);
	}

	/**
	 * Without a value, isSet means the flag equals exactly 1, so a flag of 2 passes neither this
	 * test nor the one-argument isNotSet.
	 */
	public static boolean isSet(final String tflag) {
		return (getValue(tflag) == 1);
	}

	public static boolean isNotSet(final String tflag) {
		return (getValue(tflag) == 0);
	}

	public static boolean isSet(final String tflag, final int value) {
		return (getValue(tflag) == value);
	}

	public static boolean isNotSet(final String tflag, final int value) {
		return (getValue(tflag) != value);
	}

	public static void reload() {
		lock.writeLock().lock();
		try {
			instance = null;
		} finally {
			lock.writeLock().unlock();
		}
	}

	private static final String TRACEFLAGS_RESOURCE_SYSPROP = "traceflags.resource";

	/**
	 * A missing resource is skipped without a message, leaving the table empty; a read failure is
	 * only logged as a warning.
	 */
	private void initialize() {
		String resName = getResourceName();
		try {
			if (ResourceUtils.getResourceAsURL(resName) != null) {
				LOG.info(String.format("Trying to load trace flags from >>%s<<", resName));
				initializeFromConfigFile(resName);
			}
		} catch (IOException ex) {
			LOG.warn(String.format("We were not able to load trace flags from >>%s<<", resName), ex);
		}
	}

	/**
	 * The system property traceflags.resource, when present, overrides /traceflags.properties.
	 */
	private String getResourceName() {
		String s = System.getProperty(TRACEFLAGS_RESOURCE_SYSPROP);
		if (s == null) {
			s = DEFAULT_CONFIG_FILE_NAME;
		}
		return s;
	}

	private void initializeFromConfigFile(final String resource) throws IOException {
		Properties props = ResourceUtils.getAsProperties(resource);
		for (Object o : props.keySet()) {
			String key = (String) o;
			if (key == null) {
				continue;
			}
			String value = props.getProperty(key);
			if (value == null) {
				continue;
			}
			// A value that intValue reads as a non-negative number is stored as is. Otherwise, on
			// the -1 fallback, the text is read as a boolean with false as its fallback and stored
			// as 1 or 0, so "true" becomes 1.
			int vi = StringUtils.intValue(value, -1);
			if (vi < 0) {
				vi = (StringUtils.boolValue(value, false) ? 1 : 0);
			}
			flags.put(key, vi);
			LOG.info(String.format("Running with traceflag >>%s<< set on [%d]", key, vi));
		}
	}

}
