// Stand-in for the host's com.atlassian.jira.issue.label.LabelParser (Jira and its libraries are not rebuilt).
package com.atlassian.jira.issue.label;

import java.util.LinkedHashSet;
import java.util.Set;

public class LabelParser {
    public static final int MAX_LABEL_LENGTH = 255;

    /**
     * A label is not empty, holds no white space and is at most 255 characters long.
     */
    public static boolean isValidLabelName(String label) {
        return label != null && !label.isEmpty() && label.length() <= MAX_LABEL_LENGTH && !label.matches(".*\\s.*");
    }

    /**
     * The label with its white space removed, or null when nothing is left.
     */
    public static String getCleanLabel(String label) {
        if (label == null) {
            return null;
        }
        String clean = label.replaceAll("\\s", "");
        return clean.isEmpty() ? null : clean;
    }

    /**
     * The valid labels of the white-space separated text.
     */
    public static Set<Label> buildFromString(String text) {
        Set<Label> labels = new LinkedHashSet<Label>();
        if (text != null) {
            for (String token : text.trim().split("\\s+")) {
                if (isValidLabelName(token)) {
                    labels.add(new Label(token));
                }
            }
        }
        return labels;
    }
}
