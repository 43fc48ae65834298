/*
 * Reads a multi-user field from the gadget's argv list, where each label is followed by its value.
 * It finds the label, takes the next entry and splits it on commas into a string array. A missing
 * label, or a label with nothing after it, yields an empty array.
 */
package com.dorrizo.jira.plugins.commons.gadget.routines;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Routine used to retrieve user values from argv object coming from gadget.
 * Multi user fields come back as comma separated string. e.g. "user1, user2, user3"
 */
public class GadgetGetMultiUserValuesRoutine extends AbstractRoutine<KeyableArraySILObject<MutableString>> {

	private static final Log LOG = LogFactory.getLog( GadgetGetMultiUserValuesRoutine.class );
	private static final SILType[] types = new SILType[] { TypeInst.STRING_ARR, TypeInst.STRING };

	public GadgetGetMultiUserValuesRoutine(String name) {
		super(name, types);
	}

	/* (non-Javadoc)
	 * @see com.dorrizo.sil.lang.AbstractRoutine#executeRoutine(com.dorrizo.sil.lang.SILContext, java.util.List)
	 */
	@Override
	protected SILValue<KeyableArraySILObject<MutableString>> executeRoutine(SILContext ctx, List<SILValue> params) {
		List<String> argv = params.get( 0 ).toStringArray();
		String label = params.get( 1 ).toStringValue();
		// indexOf finds the first exact match, so a duplicated label only ever resolves to its
		// first occurrence.
		int index = argv.indexOf( label );

		if (index == -1) {
			if (LOG.isDebugEnabled())
				LOG.debug( String.format ( "Cannot find label %s", label ) );
			return SILValueFactory.stringArray();
		}

		// The value sits at index + 1. For example, argv ["Users"] gives index 0 and size 1, which
		// is less than 2, so the call is logged and returns an empty array instead of reading past
		// the end.
		if (argv.size() < index + 2) {
			LOG.warn( String.format( "Invalid format for label %s. Argv is %s", label, argv ) );
			return SILValueFactory.stringArray();
		}
		
		return SILValueFactory.stringArray( getUsers(argv.get( index + 1 ) ) );
	}
	
	@Override
	public String getParams() {
		return "(argv, label)";
	}
	
	@Override
	public SILType<KeyableArraySILObject<MutableString>> getReturnType() {
		return TypeInst.STRING_ARR;
	}

	private List<String> getUsers(String value) {
		// Splits on a comma plus any following whitespace: "a, b,c" becomes [a, b, c]. Whitespace
		// before a comma is kept, and trailing empty entries are dropped by split.
		return Arrays.asList( value.split( ",(\\s)*" ) );
	}
}
