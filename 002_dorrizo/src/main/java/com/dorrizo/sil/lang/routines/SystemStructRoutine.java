/*
 * Runs an external command exactly as SystemRoutine does, filling a return-code holder and two
 * text buffers through executeSystemUtility. Instead of a string array, it returns a struct of the
 * shared system-result type with the fields code, outputStream and errorStream. The same type
 * instance serves both to build the value and as the declared return type.
 */
package com.dorrizo.sil.lang.routines;

import com.dorrizo.common.util.MutableDouble;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.StructSILType;
import com.dorrizo.sil.lang.type.DefaultStructSILType;
import com.dorrizo.sil.lang.type.SystemResultSILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Same as the SystemRoutine but this one returns a sil struct instead of an STRING_ARR
 */
public class SystemStructRoutine extends AbstractSystemRoutine<List<Object>> {

    private static final Log LOG = LogFactory.getLog(SystemStructRoutine.class); 
    
    private static SILType[] types = new SILType[]{TypeInst.STRING};
    
    /**
     * A single shared struct type used both to build result values and as the declared return
     * type, so the two always agree.
     */
    private static final DefaultStructSILType RETURN_TYPE = SystemResultSILType.getInstance();
    
    public SystemStructRoutine(final String name) {
        super(name, types, false);
    }

    @Override
    public String getParams() {
        return "(string)";
    }

    @Override
    public SILValue<List<Object>> executeRoutine(final SILContext ctx, final List<SILValue> params) {
        final StringBuilder output = new StringBuilder();
        final StringBuilder error = new StringBuilder();
        // Starts at -1; the struct's code field gets whatever value the holder has after
        // executeSystemUtility returns.
        final MutableDouble retCode = new MutableDouble(-1d);
        executeSystemUtility(params.get(0), retCode, output, error);
        // A new builder is taken for every call, so concurrent executions never share field
        // values.
        final StructSILType.StructValueBuilder<List<Object>> builder = RETURN_TYPE.builder();
        
        // Each field value is wrapped through SILValueFactory and then unwrapped with getObject,
        // so the struct stores the number or string in its script-value object form, not as a
        // SILValue.
        builder.field("code", SILValueFactory.number(retCode.getValue()).getObject());
        builder.field("outputStream", SILValueFactory.string(output.toString()).getObject());
        builder.field("errorStream", SILValueFactory.string(error.toString()).getObject());
        
        // The built field list is wrapped as a struct value of RETURN_TYPE, matching what
        // getReturnType reports.
        return SILValueFactory.<List<Object>>struct(RETURN_TYPE, builder.value());
    }

    @Override
    public SILType<List<Object>> getReturnType() {
        return RETURN_TYPE;
    }

}
