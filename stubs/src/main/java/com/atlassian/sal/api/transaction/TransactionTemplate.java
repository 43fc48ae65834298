// Stand-in for the host's com.atlassian.sal.api.transaction.TransactionTemplate (Jira and its libraries are not rebuilt).
package com.atlassian.sal.api.transaction;

public interface TransactionTemplate {
    <T> T execute(TransactionCallback<T> action);
}
