/*
 * Process-wide registry that maps each usage type to one factory, reached through getInstance. The
 * holder class creates the single shared instance on first access, and the concurrent map lets
 * threads register, look up and remove factories without outside locking.
 */
package com.dorrizo.jira.commons.usage;

import com.dorrizo.jira.commons.usage.response.AbstractUsageFactory;
import com.dorrizo.jira.plugins.commons.rest.utils.UsageType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UsageFactoryRegistry {
	private final Map<UsageType, AbstractUsageFactory> FACTORIES = new ConcurrentHashMap<UsageType, AbstractUsageFactory>();

	public static UsageFactoryRegistry getInstance() {
		return SingletonHolder.instance;
	}
	
	private static class SingletonHolder {
		private static final UsageFactoryRegistry instance = new UsageFactoryRegistry();
	}

	public void addFactory(UsageType silProgramType, AbstractUsageFactory factory) {
		// Registering a second factory for the same type replaces the first.
		FACTORIES.put(silProgramType, factory);
	}

	@SuppressWarnings("unchecked")
	public <T> AbstractUsageFactory<T> getFactory(UsageType silProgramType) {
		// Returns null when nothing is registered for the type. The unchecked cast lets the caller
		// pick T.
		return FACTORIES.get(silProgramType);
	}

	public void removeFactory(UsageType silProgramType) {
		FACTORIES.remove(silProgramType);
	}
}
