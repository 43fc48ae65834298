/*
 * Turns usage entries into serializable descriptors by switching on each entry's program type. One
 * method builds a single descriptor; the other sorts a whole collection into seven fixed groups
 * keyed by display name. Condition, validator and post-function entries share the workflow
 * descriptor. The factory holds no mutable state, so the single eagerly created instance can be
 * shared.
 */
package com.dorrizo.jira.commons.usage.response;

import com.dorrizo.jira.commons.usage.Usage;
import com.dorrizo.jira.plugins.commons.rest.utils.SilEntry;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SilProgramUsageDescriptorFactory {

	private static final Log LOG = LogFactory.getLog(SilProgramUsageDescriptorFactory.class);

	private static SilProgramUsageDescriptorFactory instance = new SilProgramUsageDescriptorFactory();

	private SilProgramUsageDescriptorFactory () {}

	public static SilProgramUsageDescriptorFactory getInstance() {
		return instance;
	}
	
	/**
	 * Returns null for a null entry, for an entry without a type, or for a type with no case
	 * below. A matching case whose constructor rejects the entry's class throws
	 * IllegalArgumentException.
	 */
	public AbstractSilProgramUsageDescriptor getSilProgramUsageDescriptor (SilEntry entry) {

		if ((null == entry) || (null == entry.getType()))
			return null;

		switch (entry.getType()) {

			case SIL_GADGET : 
				return (new GadgetSilProgramUsageDescriptor(entry));

			case SIL_SERVICE : 
				return (new ServiceSilProgramUsageDescriptor(entry));

			case SIL_LISTENER : 
				return (new ListenerSilProgramUsageDescriptor(entry));

			case SIL_LIVE_FIELDS_CONFIG : 
				return (new LiveFieldSilProgramUsageDescriptor(entry));

			case SIL_CONDITION :
			case SIL_VALIDATOR :
			case SIL_POST_FUNCTION : 
				return (new WorkflowActionSilProgramUsageDescriptor(entry));

			case SIL_INCLUDED_FILE :
				return (new IncludedSilProgramUsageDescriptor(entry));

			case CF_CONFIG :
				return (new SocfSilProgramUsageDescriptor(entry));
				
			// Unhandled types are only logged at debug level, then fall through to the null
			// return.
			default:			
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("Skipping SIL Entry : %s", entry));
				}
		}
		return null;
	}

	/**
	 * Returns null for a null collection, and also when any single entry is null or untyped,
	 * discarding the groups already built.
	 */
	public Map<String, Set<AbstractSilProgramUsageDescriptor>> getSilProgramUsageDescriptors (Collection<Usage> entries) {

		if (null == entries)
			return null;

		Map<String, Set<AbstractSilProgramUsageDescriptor>> result = new HashMap<String, Set<AbstractSilProgramUsageDescriptor>>();

		Set<AbstractSilProgramUsageDescriptor> gadgets = new HashSet<AbstractSilProgramUsageDescriptor>();
		Set<AbstractSilProgramUsageDescriptor> services = new HashSet<AbstractSilProgramUsageDescriptor>();
		Set<AbstractSilProgramUsageDescriptor> listeners = new HashSet<AbstractSilProgramUsageDescriptor>();
		Set<AbstractSilProgramUsageDescriptor> livefields = new HashSet<AbstractSilProgramUsageDescriptor>();
		Set<AbstractSilProgramUsageDescriptor> workflows = new HashSet<AbstractSilProgramUsageDescriptor>();
		Set<AbstractSilProgramUsageDescriptor> included = new HashSet<AbstractSilProgramUsageDescriptor>();
		Set<AbstractSilProgramUsageDescriptor> kcfPros = new HashSet<AbstractSilProgramUsageDescriptor>();
		
		// Each handled case ends with continue. The default case simply falls out of the switch,
		// so unknown types are skipped without stopping the loop.
		for (Usage entry : entries) {

			if ((null == entry) || (null == entry.getType()))
				return null;

			switch (entry.getType()) {

				case SIL_GADGET : 
					// The shown descriptor classes don't override equals, so each new descriptor
					// is distinct and no entry collapses in these sets.
					gadgets.add(new GadgetSilProgramUsageDescriptor(entry));
					continue;

				case SIL_SERVICE : 
					services.add(new ServiceSilProgramUsageDescriptor(entry));
					continue;

				case SIL_LISTENER : 
					listeners.add(new ListenerSilProgramUsageDescriptor(entry));
					continue;

				case SIL_LIVE_FIELDS_CONFIG : 
					livefields.add(new LiveFieldSilProgramUsageDescriptor(entry));
					continue;

				case SIL_CONDITION :
				case SIL_VALIDATOR :
				case SIL_POST_FUNCTION : 
					workflows.add( new WorkflowActionSilProgramUsageDescriptor(entry));
					continue;

				case SIL_INCLUDED_FILE :
					included.add(new IncludedSilProgramUsageDescriptor(entry));
					continue;
					
				case CF_CONFIG : 
					kcfPros.add(new SocfSilProgramUsageDescriptor(entry));
					continue;
					
				default:			
					if (LOG.isDebugEnabled()) {
						LOG.debug(String.format("Skipping SIL Entry : %s", entry));
					}
			}
		}
		
		// All seven keys are always present, mapped to empty sets when no entry of that kind
		// appeared. For example, a list of two services yields "Services" with two items and six
		// empty groups.
		result.put("Gadgets", gadgets);
		result.put("Services", services);
		result.put("Listeners", listeners);
		result.put("LiveFields", livefields);
		result.put("Workflows", workflows);
		result.put("Included", included);
		result.put("KCFPros", kcfPros);
		
		return result;
	}

}
