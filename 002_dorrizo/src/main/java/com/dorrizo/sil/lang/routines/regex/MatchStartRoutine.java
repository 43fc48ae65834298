/*
 * Returns the index where the first match of the regex starts in the input, or -1 when there is
 * none, using the Matcher from executeRegExp.
 */
package com.dorrizo.sil.lang.routines.regex;

import com.dorrizo.common.util.MutableDouble;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;
import java.util.regex.Matcher;

public class MatchStartRoutine extends AbstractRegexRoutine<MutableDouble> {

    public MatchStartRoutine(String name) {
        super(name);
    }

    @Override
    protected SILValue<MutableDouble> executeRoutine(SILContext context, List<SILValue> params) {
        Matcher matcher = executeRegExp(context, params);
        // Example: input abcabc with pattern bc gives 1. Because failure is marked by -1, a match
        // at index 0 stays distinguishable from no match.
        if (matcher.find()) {
            return SILValueFactory.number(matcher.start());
        }
        return SILValueFactory.number(-1);
    }

    @Override
    public SILType<MutableDouble> getReturnType() {
        return TypeInst.NUMBER;
    }

}
