/*
 * Exposes a one-argument script routine that returns an uppercase hexadecimal digest of its text.
 * executeRoutine converts the argument to text and passes it to calculateHash. If debug logging is
 * on, it logs both input and digest, then wraps the digest as a string value.
 */
package com.dorrizo.sil.lang.routines.string;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HashRoutine extends AbstractRoutine<MutableString> {

    private static final Log LOG = LogFactory.getLog(HashRoutine.class);

    private static final SILType[] types = {TypeInst.STRING};

    /**
     * Modulus applied after every character, so the running value stays between 0 and 12559190,
     * and 31 times it plus any char fits easily in a long.
     */
    private static final long MAGIK_MAX_ALLOWED = 12559191L;
    private static final long MAGIK = 1789542786L;

    public HashRoutine(String functionName) {
        super(functionName, types);
    }

    @Override
    public SILType<MutableString> getReturnType() {
        return TypeInst.STRING;
    }

    @Override
    protected SILValue<MutableString> executeRoutine(SILContext ctx, List<SILValue> silValues) {

        SILValue param = silValues.get(0);
        String h = calculateHash(param.toStringValue());
        if (LOG.isDebugEnabled())
        	LOG.debug(String.format("Calculated hash for string >>%s<< is [%s]",
        			param.toStringValue(),h));
        
        return SILValueFactory.string(h);
    }

    /**
     * Calculates a hash of the given string
     * @param s the string to calculate on
     * @return a string with calculated hash
     */
    String calculateHash(String s) {
        // Polynomial accumulation with multiplier 31: for "ab", h goes 97, then 31*97+98 = 3105,
        // both below the modulus. An empty string skips the loop, so the result is just the XOR
        // constant in hex.
        long h = 0;
        for (int i = 0; i < s.length(); i++) {
            h = 31 * h + s.charAt(i);

            // keep the running value bounded
            h = h % MAGIK_MAX_ALLOWED;
        }
        
        h = h ^ MAGIK;

        return Long.toHexString(h).toUpperCase(Locale.US);
    }

    @Override
    public String getParams() {
        return "(#{string})";
    }
}
