/*
 * Marker interface with no methods; UsageFactoryRegistry stores instances keyed by usage type.
 */
package com.dorrizo.jira.commons.usage.response;

public interface AbstractUsageFactory<T> {
	
}
