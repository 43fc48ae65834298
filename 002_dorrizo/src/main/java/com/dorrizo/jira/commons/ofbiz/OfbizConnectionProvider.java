/*
 * Supplies JDBC connections for the SIL language by asking OfBiz's ConnectionFactory for the data
 * source named defaultDS. Checked lookup failures are logged and rethrown as the unchecked
 * SILException, so callers get either a connection or a runtime exception.
 */
package com.dorrizo.jira.commons.ofbiz;

import com.dorrizo.sil.lang.SILException;
import com.dorrizo.sil.lang.sources.ConnectionProvider;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ofbiz.core.entity.ConnectionFactory;
import org.ofbiz.core.entity.GenericEntityException;

/**
 * {@link ConnectionProvider} that returns the OfBiz connection of the "defaultDS" data source.
 */
public class OfbizConnectionProvider implements ConnectionProvider {

    private static final Log LOG = LogFactory.getLog(OfbizConnectionProvider.class);

    @Override
    public Connection getConnection() {
        try {
            // Each call asks the factory for a connection and nothing here closes it, so closing
            // it is up to the caller.
            return ConnectionFactory.getConnection("defaultDS");
        } catch (GenericEntityException | SQLException e) {
            String message = "Cannot get connection ?!";
            LOG.error(message, e);
            throw new SILException(message, e);
        }
    }

}
