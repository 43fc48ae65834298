/*
 * Reads the values a user entered for one labelled input from a flat argument list laid out as
 * label, count, then that many values, and returns them as a string array. The first argument is
 * the list and the second is the label to find. Every lookup failure returns an empty array
 * instead of throwing. A list that ends early yields the values found so far.
 */
package com.dorrizo.jira.plugins.commons.gadget.routines;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Get multi values returned from user on screen
 *
 */
public class GadgetGetMultiValuesRoutine extends
		AbstractRoutine<KeyableArraySILObject<MutableString>> {

	private static final Log LOG = LogFactory.getLog(GadgetGetMultiValuesRoutine.class);
	private static final SILType[] types = new SILType[] { TypeInst.STRING_ARR, TypeInst.STRING };

	public GadgetGetMultiValuesRoutine(String name) {  
		super(name, types, false);
	}

	/**
	 * Target list, < label, size; label values > for single label, <label, 1; label-value>
	 */
	@Override
	protected SILValue<KeyableArraySILObject<MutableString>> executeRoutine(SILContext ctx, List<SILValue> params) {
		List<String> argv = params.get(0).toStringArray();
		String label = params.get(1).toStringValue();
		
		// indexOf returns the first element equal to the label, and it scans value positions as
		// well as label positions.
		int index = argv.indexOf(label);
		
		if( index == -1 ) {
			if (LOG.isDebugEnabled()) {
				LOG.debug( String.format("Cannot find label %s", label) );
			}
			return SILValueFactory.stringArray();
		}
		
		// A label in the last position has no count after it, so the layout cannot be read.
		if( argv.size() < index+2 ) {
			LOG.warn( String.format("Invalid format for label %s. Argv is %s", label, argv) );
			return SILValueFactory.stringArray();
		}
		
		// For argv = [Colors, 2, red, blue, Size, 1, L] and label Colors, index is 0 and the count
		// at position 1 gives 2.
		final int silResultSize = StringUtils.intValue( argv.get(index + 1), 0 );
		if (silResultSize == 0) {
			if (LOG.isDebugEnabled()) {
				LOG.debug( String.format("No user data provided for input %s", label) );
			}
			return SILValueFactory.stringArray();			
		}

		
		final int sizePos = index + 1;
        List<String> ret = new ArrayList<String>();
        // Values follow the count directly, so the example reads positions 2 and 3 and gives [red,
        // blue]. A negative count skips the loop and returns an empty array.
        for(int i = 1; i <= silResultSize ; i++) {
            // Stops once position sizePos + i is past the end: for [Colors, 3, red] it warns and
            // returns [red].
            if( (sizePos + i + 1) > argv.size()) {
                LOG.warn(String.format("Invalid format for label %s. Argv is %s", label, argv));
                return SILValueFactory.stringArray(ret);
            }
            ret.add(argv.get(sizePos + i));
        }
        return SILValueFactory.stringArray(ret);

	}

	@Override
	public String getParams() {
		return "(argv, label)";
	}

	@Override
	public SILType<KeyableArraySILObject<MutableString>> getReturnType() {
		return TypeInst.STRING_ARR;
	}

}
