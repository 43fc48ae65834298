// Stand-in for the host's org.ofbiz.core.entity.GenericEntityException (Jira and its libraries are not rebuilt).
package org.ofbiz.core.entity;

public class GenericEntityException extends Exception {
    public GenericEntityException(String message) {
        super(message);
    }
}
