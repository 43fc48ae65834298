// Stand-in for the host's com.atlassian.jira.util.SimpleErrorCollection (Jira and its libraries are not rebuilt).
package com.atlassian.jira.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SimpleErrorCollection implements ErrorCollection {
    private final Map<String, String> errors = new LinkedHashMap<String, String>();
    private final List<String> errorMessages = new ArrayList<String>();
    private final Set<Reason> reasons = new HashSet<Reason>();

    public void addError(String field, String message) {
        errors.put(field, message);
    }

    public void addErrorMessage(String message) {
        errorMessages.add(message);
    }

    public boolean hasAnyErrors() {
        return !errors.isEmpty() || !errorMessages.isEmpty();
    }

    public Map<String, String> getErrors() {
        return errors;
    }

    public Collection<String> getErrorMessages() {
        return errorMessages;
    }

    public Set<Reason> getReasons() {
        return reasons;
    }

    @Override
    public String toString() {
        return "Errors: " + errors + "\nError Messages: " + errorMessages;
    }
}
