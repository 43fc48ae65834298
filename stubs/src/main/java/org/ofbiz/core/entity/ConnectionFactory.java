// Stand-in for the host's org.ofbiz.core.entity.ConnectionFactory (Jira and its libraries are not rebuilt).
package org.ofbiz.core.entity;

import java.sql.Connection;
import java.sql.SQLException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class ConnectionFactory {
    /**
     * A connection of the host's data source with this name, found through JNDI as "java:comp/env/jdbc/" + name.
     */
    public static Connection getConnection(String helperName) throws SQLException, GenericEntityException {
        try {
            DataSource ds = (DataSource) new InitialContext().lookup("java:comp/env/jdbc/" + helperName);
            return ds.getConnection();
        } catch (NamingException e) {
            throw new GenericDataSourceException("No data source " + helperName + ": " + e.getMessage());
        }
    }
}
