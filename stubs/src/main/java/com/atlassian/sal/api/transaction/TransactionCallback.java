// Stand-in for the host's com.atlassian.sal.api.transaction.TransactionCallback (Jira and its libraries are not rebuilt).
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T> {
    T doInTransaction();
}
