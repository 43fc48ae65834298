// Stand-in for the host's com.atlassian.gzipfilter.org.apache.commons.lang.math.NumberUtils (Jira and its libraries are not rebuilt).
package com.atlassian.gzipfilter.org.apache.commons.lang.math;

public class NumberUtils {
    /**
     * Whether the text is a Java number literal: decimal, hexadecimal ("0x"), with an optional sign, fraction, exponent and type suffix.
     */
    public static boolean isNumber(String str) {
        return org.apache.commons.lang.math.NumberUtils.isNumber(str);
    }
}
