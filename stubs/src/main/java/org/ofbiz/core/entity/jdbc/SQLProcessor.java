// Stand-in for the host's org.ofbiz.core.entity.jdbc.SQLProcessor (Jira and its libraries are not rebuilt).
package org.ofbiz.core.entity.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import org.ofbiz.core.entity.ConnectionFactory;
import org.ofbiz.core.entity.GenericDataSourceException;
import org.ofbiz.core.entity.GenericEntityException;

/**
 * Lazily opens a helper-name connection, reused until close, which clears it even if closing
 * fails.
 */
public class SQLProcessor {
    private final String helperName;
    private Connection connection;

    public SQLProcessor(String helperName) {
        this.helperName = helperName;
    }

    public Connection getConnection() throws GenericDataSourceException, GenericEntityException {
        if (connection == null) {
            try {
                connection = ConnectionFactory.getConnection(helperName);
            } catch (SQLException e) {
                throw new GenericDataSourceException(e.getMessage());
            }
        }
        return connection;
    }

    public void close() throws GenericDataSourceException {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                throw new GenericDataSourceException(e.getMessage());
            } finally {
                connection = null;
            }
        }
    }
}
