/*
 * Runs a routine after fitting its arguments to a declared signature. A call to execute first
 * picks the signature whose length equals the argument count. It then casts each argument to that
 * signature's type, in place, and only then hands the list to the subclass's executeRoutine. A
 * type mismatch adds a style warning but still casts. An argument count with no matching signature
 * stops the call with a RoutineException.
 */
package com.dorrizo.sil.lang;

import com.dorrizo.sil.lang.value.SILValue;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractRoutine<T> extends Routine<T> {
    private static final Log LOG = LogFactory.getLog(
          AbstractRoutine.class);

    public AbstractRoutine(final String name, SILType[] types) {
        super(name, types);
    }

    public AbstractRoutine(final String name, SILType[] types, final boolean variant) {
        super(name, types, variant);
    }

    public AbstractRoutine(final String name, SILType[][] signatures) {
        // Unlike the single-signature constructors, this one always passes variant as true.
        super(name, signatures, true);
    }

    public  AbstractRoutine(final String name, SILType[][] signatures, final boolean variant) {
        super(name, signatures, variant);
    }

    /**
     * Executes the real code of the routine. However, before calling the real code it transforms its input parameters
     * if the inputs don't match the routine arguments.
     *
     * @param context The SIL context
     * @param params The routine parameters.
     */
    @Override
    public final SILValue<T> execute(final SILContext context, List<SILValue> params) {
        // With no signatures, arguments reach executeRoutine exactly as given, with no lookup and
        // no casting.
        if (getSignatures() != null)
            params = transformParams(params);
        return executeRoutine(context, params);
    }

    protected final List<SILValue> transformParams(List<SILValue> params) {
        // A null or empty list skips signature lookup, so a zero-argument call never throws here,
        // even if no empty signature exists.
        if (params == null) return params;
        if (params.size() == 0) return params;

        final int actualsz = params.size();

        // Selection is by argument count alone; for two arguments and signatures {NUMBER} and
        // {STRING, NUMBER}, the second is chosen.
        final SILType[] signature = getSignature(actualsz);
        castParamsIfNecessary(params, signature);
        return params;
    }

    protected final void castParamsIfNecessary(final List<SILValue> params, final SILType[] signature) {
        for (int i=0; i<params.size(); i++) {
            final SILType targetType = signature[i];
            if (targetType != null) { // means that we do not care about checking
              final SILValue paramValue = params.get(i);
              // A mismatch is reported as a style warning and debug log, not rejected; the cast
              // below still runs.
              if (!targetType.equals(paramValue.getType())) {
                  final String msg =
                          String.format("Programming style: the routine %s accepts on position %d a type %s, but you are calling it with %s",
                                  getName(), i, targetType.getName(), paramValue.getType().getName());
                  SILProgrammingWarnings.addWarning(SILProgramWarning.Gravity.STYLE, msg);
                  LOG.debug(msg);
              }
              // Runs for every non-null slot, even when the types already match, and overwrites
              // the list entry, so the caller's list must accept set and is changed.
              params.set(i, paramValue.to(targetType,true));
          }
        }
    }

    protected abstract SILValue<T> executeRoutine(final SILContext context, final List<SILValue> params);
    
    private SILType[] getSignature(final int actualsz) {
        // The first signature of the right length wins, and null entries in the signatures array
        // are skipped.
        for (SILType[] silTypes : getSignatures())
            if (silTypes != null && silTypes.length == actualsz) return silTypes;
        final String msg = String.format("Bad routine call >>%s<<. No signature with %d params",
                getName(), actualsz);
        LOG.error(msg);
        throw new RoutineException(msg);
    }
}
