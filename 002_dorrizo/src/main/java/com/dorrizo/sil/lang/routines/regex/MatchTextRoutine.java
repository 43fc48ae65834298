/*
 * Returns the text of the first match of the regex in the input, using the Matcher from
 * executeRegExp, or an empty string when nothing matches.
 */
package com.dorrizo.sil.lang.routines.regex;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.util.List;
import java.util.regex.Matcher;

public class MatchTextRoutine extends AbstractRegexRoutine<MutableString> {
    public MatchTextRoutine(String name) {
        super(name);
    }

    @Override
    protected SILValue<MutableString> executeRoutine(SILContext context, List<SILValue> params) {
        Matcher matcher = executeRegExp(context, params);
        // group() with no index returns the whole match, so input abc123 with pattern \d+ gives
        // 123. A zero-length match also gives an empty string, which looks the same as no match.
        if (matcher.find()) {
            return SILValueFactory.string(matcher.group());
        }
        return SILValueFactory.string("");
    }

    @Override
    public SILType<MutableString> getReturnType() {
        return TypeInst.STRING;
    }

}
