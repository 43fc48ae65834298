package com.dorrizo.jira.plugins.jjupin.upgrade;

/**
 * An upgrade task could not convert the data it found.
 */
public class UpgradeTaskException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UpgradeTaskException(String message, Throwable cause) {
        super(message, cause);
    }
}
