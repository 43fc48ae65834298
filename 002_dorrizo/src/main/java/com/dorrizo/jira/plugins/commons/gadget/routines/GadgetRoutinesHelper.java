/*
 * Holds the lookup used by the single-value and checkbox routines: find a label in a flat argument
 * list and return the element right after it.
 */
package com.dorrizo.jira.plugins.commons.gadget.routines;

import com.dorrizo.sil.lang.value.SILValue;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class GadgetRoutinesHelper {

	private static final Log LOG = LogFactory.getLog(GadgetRoutinesHelper.class);
	
	// prevent instantiation
	private GadgetRoutinesHelper() {

	}

	/**
	 * Returns null when the label is absent or is the last element. For [Name, Ann] with label
	 * Name it returns Ann.
	 */
	static String extractSingleValue(List<SILValue> params) {
		List<String> argv = params.get(0).toStringArray();
		String label = params.get(1).toStringValue();
		
		int index = argv.indexOf(label);
		
		if( index == -1 ) {
			if (LOG.isDebugEnabled()) {
				LOG.debug( String.format("Cannot find label %s", label) );
			}
			return null;
		}		
		if( argv.size() < index+2 ) {
			LOG.warn( String.format("Invalid format for label %s. Argv is %s", label, argv) );
			return null;
		}		
		return argv.get(index+1);
	}	
	
}
