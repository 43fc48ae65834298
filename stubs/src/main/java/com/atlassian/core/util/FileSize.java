// Stand-in for the host's com.atlassian.core.util.FileSize (Jira and its libraries are not rebuilt).
package com.atlassian.core.util;

public class FileSize {
    private static final String[] UNITS = { "bytes", "kB", "MB", "GB", "TB" };

    /**
     * The size in the largest unit that keeps it at 1 or more, e.g. "1.5 MB".
     */
    public static String format(long size) {
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit == 0 ? size + " " + UNITS[0] : String.format("%.1f %s", value, UNITS[unit]);
    }
}
