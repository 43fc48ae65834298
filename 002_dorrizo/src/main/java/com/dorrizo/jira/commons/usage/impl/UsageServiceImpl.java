/*
 * Combines the registered providers into one. getUsage asks each provider about the same script
 * and merges the answers into one set, and refresh forwards to each provider in turn.
 */
package com.dorrizo.jira.commons.usage.impl;

import com.dorrizo.jira.commons.usage.Usage;
import com.dorrizo.jira.commons.usage.UsageProvider;
import com.dorrizo.jira.commons.usage.UsageService;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UsageServiceImpl implements UsageService {
	public static final Log LOG = LogFactory.getLog(UsageServiceImpl.class);

	/**
	 * Adding the same provider twice keeps one copy, and iteration order is unspecified.
	 */
	private Set<UsageProvider> providers = new HashSet<UsageProvider>();
	
	@Override
	public void addProvider(UsageProvider provider) {
		providers.add(provider);		
	}

	@Override
	public void removeProvider(UsageProvider provider) {
		providers.remove(provider);		
	}

	@Override
	public Collection<Usage> getUsage(File script) {
		// Because the result is a set, usages that are equal across providers appear once. Each
		// provider must return a non-null collection.
		Collection<Usage> result = new HashSet<Usage>();
		for(UsageProvider provider : providers) {
			result.addAll(provider.getUsage(script));			
		}
		return result;
	}

	@Override
	public void refresh() {
		for(UsageProvider provider : providers) {
			provider.refresh();
		}		
	}
}
