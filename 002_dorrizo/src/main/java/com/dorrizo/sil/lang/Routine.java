/*
 * Base for named SIL routines with optional parameter signatures. Each signature is an array of
 * types, one per position. check compares argument type sets against the signatures and, on a
 * match, returns a set holding only the declared return type. Subclasses supply execute, the
 * return type and the parameter text used by getDeclaration.
 */
package com.dorrizo.sil.lang;

import com.google.common.collect.Sets;
import com.dorrizo.sil.lang.utils.SILLangUtils;
import com.dorrizo.sil.lang.value.SILValue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class Routine<T> {
    private static final Log LOG = LogFactory.getLog(
            Routine.class);

    private String name;
    // If the signatures are null, the parameters are neither checked nor cast.
    private SILType[][] signatures;
    /**
     * Stored only; it is exposed through isVariant and defaults to true where a constructor omits
     * it.
     */
    private boolean variant;

    public Routine(final String name, final SILType[][] signatures, final boolean variant) {
        this.name = name;
        this.signatures = signatures;
        this.variant = variant;
    }

    public Routine(final String name, final SILType[][] signatures) {
        this(name, signatures, true);
    }

    public Routine(final String name, SILType[] types, final boolean variant) {
        this.name = name;
        // A null types array leaves signatures null, so such routines are never checked or cast.
        if (types != null) signatures = new SILType[][]{types};
        this.variant = variant;
    }

    public Routine(final String name, SILType[] types) {
        this(name, types, true);
    }

    public String getName() { return name; }
    public SILType[][] getSignatures() { return signatures; }

    public boolean isVariant() {
        return variant;
    }

    public abstract SILValue<T> execute(final SILContext context, final List<SILValue> params);

    /**
     * Checks the given parameter types against the declared signatures.
     *
     * @param plist The expected types.
     * @return A set of possible projection types depending on the plist values.
     * @throws RoutineNotDefinedException If the plist does not match any of the defined signatures.
     */
    public Set<SILType> check(final SILContext context,
                              final List<Set<SILType>> plist) throws RoutineNotDefinedException {
        // With no signatures, any argument list is accepted and the result is always the single
        // return type.
        if (null == getSignatures()) return Sets.newHashSet(getReturnType());
        else {
            for (SILType[] signature : getSignatures()) {
                // The signature that matches does not change the result; any match yields the same
                // set holding the return type.
                if (canMatch(plist, signature)) return Sets.newHashSet(getReturnType());
            }
        }
        final String s = String.format("Expected parameter list to match any of %s but we got %s parameters",
                Arrays.deepToString(getSignatures()), plist);
        LOG.error(s);
        throw new RoutineNotDefinedException(s);
    }

    public abstract SILType<T> getReturnType();
    public String getDeclaration() { return getName().concat(getParams()); }
    public abstract String getParams();

    private boolean canMatch(final List<Set<SILType>> plist, SILType[] signature) {
        // A null or empty argument list matches only a null or empty signature; for example, a
        // zero-argument call fits signature {}.
        if ((null == plist || plist.isEmpty()) && (null == signature || signature.length == 0))
            return true;
        // A null on just one side fails; an empty list against a non-empty signature fails on the
        // size check below.
        if (null == plist || null == signature) return false;
        if (plist.size() != signature.length) return false;
        for (int i=0; i<plist.size(); i++) {
            // A null type slot accepts any argument at that position.
            if (null == signature[i]) continue;
            // Each argument carries a set of possible types; the position fails when
            // SILLangUtils.canCastAnyOf rejects that set for the slot's type.
            if (!SILLangUtils.canCastAnyOf(plist.get(i), signature[i])) return false;
        }
        return true;
    }
}
