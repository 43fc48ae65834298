// Stand-in for the host's org.ofbiz.core.entity.GenericDataSourceException (Jira and its libraries are not rebuilt).
package org.ofbiz.core.entity;

public class GenericDataSourceException extends GenericEntityException {
    public GenericDataSourceException(String message) {
        super(message);
    }
}
