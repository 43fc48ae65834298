/*
 * Wraps one SILValue as script parameters; getArgv hands that same value back unchanged.
 */
package com.dorrizo.sil.lang;

import com.dorrizo.sil.lang.value.SILValue;

public class SILValueInputParameters implements SILScriptParameters {
    private SILValue value;

    public SILValueInputParameters(SILValue val) {
        this.value=val;
    }

    @Override
    public SILValue getArgv() {
        return value;
    }
}
