/*
 * Turns a number into text as a two-parameter SIL routine returning a string. executeRoutine reads
 * the number first, then the pattern, and hands both to returnSilValue, which builds either the
 * default NumberFormat or a DecimalFormat from the pattern. A null number yields an empty string,
 * and a null pattern, or one whose string value is null, falls back to default formatting.
 */
package com.dorrizo.sil.lang.routines.math;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

/**
 * Formats a number with a java.text.DecimalFormat pattern, or with the
 * default NumberFormat if no pattern is given
 * <p/>
 * @sil.params number,format
 * <p/>
 */
public class FormatNumberRoutine extends AbstractRoutine<MutableString> {

    private final static SILType[] types = {TypeInst.NUMBER, TypeInst.STRING};

    public FormatNumberRoutine(String name) {
        super(name, types, false);
    }

    @Override
    public SILType<MutableString> getReturnType() {
        return TypeInst.STRING;
    }

    @Override
    public SILValue<MutableString> executeRoutine(SILContext ctx, List<SILValue> params) {
        SILValue nr = params.get(0);
        if (nr.isNull()) {
            return SILValueFactory.string();
        }

        double number = nr.toDoubleValue();
        SILValue fmt = params.get(1);
        if (fmt.isNull()) {
            return returnSilValue(number, "");
        }

        String format = fmt.toStringValue();
        if (format == null) {
            return returnSilValue(number, "");
        }
        try {

            // An invalid pattern makes the DecimalFormat constructor throw
            // IllegalArgumentException, which is rethrown as a SILException naming the pattern.
            return returnSilValue(number, format);
        } catch (Exception e) {
            throw new SILException(String.format("%s not an available format pattern", format), e);
        }
    }

    @Override
    public String getParams() {
        return "(number,format)";
    }

    private static SILValue<MutableString> returnSilValue(double number, String format) {
        // An empty pattern is treated like no pattern. In an English locale, 1234.5678 formats to
        // "1,234.568" by default and to "1,234.57" with "#,##0.00".
        NumberFormat formatter = format.isEmpty() ?  NumberFormat.getInstance() : new DecimalFormat(format);
        return SILValueFactory.string(formatter.format(number));
    }
}
