/*
 * Per-thread accumulator for a gadget screen. Callers add field descriptors and screen options,
 * then read them back through read-only views. The state lives in ThreadLocals, so each thread
 * sees only its own entries, and reset clears them; without it, a reused thread keeps entries from
 * earlier screens.
 */
package com.dorrizo.jira.plugins.commons.gadget.fields;

import com.dorrizo.common.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScreenBuilder {

	private static final Log LOG = LogFactory.getLog(ScreenBuilder.class);

	private static ThreadLocal<List<GadgetFieldDescriptor>> fieldList = new ThreadLocal<List<GadgetFieldDescriptor>>() {
		@Override
		protected List<GadgetFieldDescriptor> initialValue() {
			return new ArrayList<>();
		}
	};

	private static ThreadLocal<Map<String, String>> screenOptions = new ThreadLocal<Map<String, String>>() {
		@Override
		protected Map<String, String> initialValue() {
			return new HashMap<>();
		}
	};

	private ScreenBuilder() {

	}

	public static void setScreenOption(String key, String value) {
		// A key whose trimmed form is null is skipped, while a null value is still stored.
		if (StringUtils.trim(key) == null) {
			LOG.debug("Cannot add screen option with null key");
			return;
		}
		screenOptions.get().put(key, value);
	}

	public static Map<String, String> getScreenOptions() {
		// The returned view is backed by this thread's map, so later additions and reset show
		// through it.
		return Collections.unmodifiableMap(screenOptions.get());
	}

	public static void addField(GadgetFieldDescriptor fd) {
		if (fd == null) {
			LOG.debug("Attempted to add null field descriptor. Ignored.");
			return;
		}
		// The list keeps insertion order and allows duplicates, so adding the same descriptor
		// twice lists it twice.
		fieldList.get().add(fd);
	}

	public static List<GadgetFieldDescriptor> getFields() {
		return Collections.unmodifiableList(fieldList.get());
	}

	public static void reset() {
		LOG.debug("Resetting.");
		fieldList.get().clear();
		screenOptions.get().clear();
	}

}
