/*
 * Wraps script arguments, given as a string array or list, and exposes them to SIL as a
 * string-array value.
 */
package com.dorrizo.sil.lang;

import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArrayInputParameters implements SILScriptParameters {
	private List<String> prmsList;

    public ArrayInputParameters(final String[] prms) {
		// A null array becomes an empty list; otherwise Arrays.asList gives a fixed-size view
		// backed by the caller's array.
		prmsList = prms != null ? Arrays.asList(prms) : new ArrayList<String>();
	}

    public ArrayInputParameters(final List<String> prms) {
        prmsList = prms != null ? prms : new ArrayList<String>();
    }

    @Override
	public SILValue getArgv() {
		// The value is rebuilt from the stored list on each call, so later changes to the caller's
		// list or array show up.
		return SILValueFactory.stringArray(
                    null,
                    prmsList.toArray(new String[prmsList.size()]) );
	}

}
