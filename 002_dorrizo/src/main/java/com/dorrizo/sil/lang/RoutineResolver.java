/*
 * Resolves routine names for one holder, checking its own routine map first and then the shared
 * RoutineRegistry. A local definition may not reuse any name already known locally or globally.
 */
package com.dorrizo.sil.lang;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RoutineResolver {

	private static final Log LOG = LogFactory.getLog(RoutineResolver.class);

	protected Map<String, Routine> routineMap = new HashMap<String, Routine>();

	public void defineRoutine(final Routine v) {
		// The clash check covers both maps, so at define time a local routine can never shadow a
		// registry routine.
		if (!routineExists(v.getName())) {

			routineMap.put(v.getName(), v);

		} else {
			final String msg = String.format("Routine >>%s<< is already defined!", v.getName());

			LOG.error(msg);

			throw new RoutineAlreadyDefinedException(msg);
		}
	}

	public boolean routineExists(final String name) {
		return ((null != routineMap.get(name)) || RoutineRegistry.exists(name));
	}

	/**
	 * Local entries win; the registry is asked only when no local entry exists, and a name missing
	 * from both throws instead of returning null.
	 */
	public Routine getRoutine(final String name) {
		Routine v = routineMap.get(name);

		if (v == null) {
			v = RoutineRegistry.get(name);
		}

		if (v == null) {
			final String msg = String.format("Routine >>%s<< is not defined!", name);

			LOG.error(msg);

			throw new RoutineNotDefinedException(msg);
		}

		return v;
	}

	public Map<String, Routine> getRoutines() {
		final Map<String, Routine> rtm = new HashMap<String, Routine>();

		for (final Map.Entry<String, Routine> rme : routineMap.entrySet()) {
			rtm.put(rme.getKey(), rme.getValue());
		}

		// Registry entries are copied after the local ones, so if a name appears in both, the
		// registry's routine ends up in the returned map.
		final List<Routine> lst = RoutineRegistry.getRoutines();

		for (final Routine r : lst) {
			rtm.put(r.getName(), r);
		}

		return rtm;
	}
}
