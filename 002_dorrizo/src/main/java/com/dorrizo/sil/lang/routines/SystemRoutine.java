/*
 * Runs an external command given as the routine's single string argument through
 * executeSystemUtility, which fills a return-code holder and two text buffers. The routine then
 * packs these into a three-element string array: the return code first, then standard output, then
 * error output.
 */
package com.dorrizo.sil.lang.routines;

import com.dorrizo.common.util.MutableDouble;
import com.dorrizo.common.util.MutableString;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A System utility to let the sil developer execute external programs.
 * The returned value is an array with three positions:
 * [0]=return code
 * [1]=output 
 * [2]=error output
 */
public class SystemRoutine extends AbstractSystemRoutine<KeyableArraySILObject<MutableString>> {

    private static final Log LOG = LogFactory.getLog(SystemRoutine.class); 

    /**
     * One signature, taking only the command string.
     */
    private static SILType[] types = new SILType[]{TypeInst.STRING}; 

    public SystemRoutine(String name) {
        super(name, types, false);
    }

    @Override
    public String getParams() {
        return "(string)";
    }

    @Override
    public SILValue<KeyableArraySILObject<MutableString>> executeRoutine(SILContext ctx, List<SILValue> params) {
        
        StringBuilder output = new StringBuilder();
        StringBuilder error = new StringBuilder();
        // Starts at -1; the array receives whatever value the holder has after
        // executeSystemUtility returns.
        MutableDouble retCode = new MutableDouble(-1d);
        // The three holders are filled in place by the inherited helper and read only after it
        // returns.
        executeSystemUtility(params.get(0), retCode, output, error);
        
        // The return code is converted to text through String.valueOf, so every element of the
        // array is a string.
        return SILValueFactory.stringArray(String.valueOf(retCode), output.toString(), error.toString());
    }

    @Override
    public SILType<KeyableArraySILObject<MutableString>> getReturnType() {
        return TypeInst.STRING_ARR;
    }

}
