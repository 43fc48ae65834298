package com.dorrizo.sil.lang.routines;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.sil.config.SilConfigurationProvider;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract class for executing SQL, either through
 * (back-end) or select to obtain and return results.
 */
public abstract class AbstractSqlRoutine
    extends
    AbstractRoutine<KeyableArraySILObject<MutableString>>
{

    /**
     * Logger
     */
    private static final Log LOG =
        LogFactory.getLog (AbstractSqlRoutine.class);

    /**
     * Constructor
     *
     * @param name The name of the function
     */
    public AbstractSqlRoutine (
        final String name)
    {
        super (name, (SILType[]) null, false);
    }

    @Override
    protected SILValue<KeyableArraySILObject<MutableString>> executeRoutine (
        final SILContext context,
        final List<SILValue> params)
    {
        final SILValue valdb = params.get (0);
        final String db = StringUtils.trim (valdb != null ?
            valdb.toStringValue () : null);

        final SILValue valsql = params.get (1);
        final String sql = StringUtils.trim (valsql != null ?
            valsql.toStringValue () : null);

        if (valdb == null || db == null) {
            LOG.error ("No database specified.");
            return SILValueFactory.stringArray ();
        }

        if (valsql == null || sql == null) {
            LOG.error ("No SQL specified.");
            return SILValueFactory.stringArray ();
        }

        final List<SILValue> sqlParams = params.size () > 2 ?
            params.subList (2, params.size ()) : null;
        final List<String> result = executeSQL (db, sql, sqlParams);

        if (result == null) {
            LOG.error ("SQL execution failed, check log for details.");
            return SILValueFactory.stringArray ();
        }

        return SILValueFactory.stringArray (
            result.toArray (new String[result.size ()]));
    }

    @Override
    public SILType<KeyableArraySILObject<MutableString>> getReturnType ()
    {
        return null;
    }

    /**
     * Actually executes an sql query / command and returns the result
     * in a string array.
     *
     * @param db the database to use
     * @param sql the SQL to execute
     * @param params the parameters to set on the sql statement
     * @return the result array; in case of failure returns null
     */
    protected List<String> executeSQL (
        final String db,
        final String sql,
        final List<SILValue> params)
    {
        List<String> ret = null;

        try (
            final Connection conn = getConnection (db))
        {
            ret = params != null ? executePreparedSQL (conn, sql, params)
                : executeSQL (conn, sql);
        }
        catch (final SQLException ex) {
            final String msg = String.format (
                "Could not execute SQL >>%s<< on database %s.",
                sql,
                db);
            LOG.error (msg, ex);
        }

        return ret;
    }

    /**
     * Execute an SQL command on the specified connection and return the results,
     * if any.
     *
     * @param conn The connection to use; must not be null
     * @param sql The sql to execute
     * @return a list with the results obtained
     */
    protected List<String> executeSQL (
        final Connection conn,
        final String sql)
        throws SQLException
    {
        try (
            final PreparedStatement stmt = getPreparedStatement (conn, sql,
                null))
        {
            final List<String> ret = new ArrayList<> ();

            if (LOG.isDebugEnabled ()) {
                LOG.debug (String.format (
                    "Executing SQL >>%s<<",
                    sql));
            }

            final boolean hasResults = executeStatement (stmt, sql);

            if (hasResults) {
                final ResultSet rs = stmt.getResultSet ();
                ret.addAll (gatherResults (rs));
            }
            else {
                // TODO we are obtaining only the first result
                // anything else to be found will be ignored;
                // must improve this.
                final int nRows = stmt.getUpdateCount ();
                ret.add (String.valueOf (nRows));
            }

            return ret;
        }
    }

    /**
     * Executes the specified prepared statement.
     *
     * @param stmt The statement; must not be null
     * @param sql The sql to execute
     * @return <code>true</code> if there are results to be returned,
     * <code>false</code> otherwise
     */
    protected abstract boolean executeStatement (
        final PreparedStatement stmt,
        final String sql)
        throws SQLException;

    /**
     * Execute a prepared statement on the specified connection and return the results,
     * if any.
     *
     * @param conn The connection to use; must not be null
     * @param sql The sql to execute; must contain needed parameter markers (?) set
     * @param params the parameters to set on the statement (boolean, date, number or string)
     * @return a list with the results obtained;
     * <code>null</code> if parameter counts do not match
     */
    protected List<String> executePreparedSQL (
        final Connection conn,
        final String sql,
        final List<SILValue> params)
        throws SQLException
    {
        try (
            final PreparedStatement stmt = getPreparedStatement (conn, sql,
                params))
        {
            final ParameterMetaData paramMeta = stmt.getParameterMetaData ();
            final int paramCount = paramMeta.getParameterCount ();

            if (paramCount != params.size ()) {
                final String msg = String.format (
                    "Invalid number of sql parameters provided. "
                        + "Expected >>%d<<, but we got >>%d<<.",
                    paramCount,
                    params.size ());
                LOG.error (msg);
                return null;
            }

            final List<String> ret = new ArrayList<> ();

            if (LOG.isDebugEnabled ()) {
                LOG.debug (String.format (
                    "Executing SQL >>%s<< with params >>%s<<",
                    sql,
                    params));
            }

            for (int i = 0; i < params.size (); i++) {
                setStatementParam (stmt, i + 1, params.get (i));
            }

            final boolean hasResults = stmt.execute ();

            if (hasResults) {
                final ResultSet rs = stmt.getResultSet ();
                ret.addAll (gatherResults (rs));
            }
            else {
                // TODO we are obtaining only the first result
                // anything else to be found will be ignored;
                // must improve this.
                final int nRows = stmt.getUpdateCount ();
                ret.add (String.valueOf (nRows));
            }

            return ret;
        }
    }

    /**
     * Will create the appropriate prepared statement instance based on
     * configuration data.
     *
     * @param conn the connection on which to create the statement; must not be null
     * @param sql the sql with parameter markers
     * @param params the parameters to set on the statement, if any; may be null
     * @return the created statement
     */
    protected abstract PreparedStatement getPreparedStatement (
        final Connection conn,
        final String sql,
        final List<SILValue> params)
        throws SQLException;

    /**
     * Extracts the contents of specified result set, putting every
     * column value of every row in a list; null values become empty strings.
     *
     * @param rs the result set to read
     * @return the values, row by row
     */
    protected List<String> gatherResults (
        final ResultSet rs)
        throws SQLException
    {
        final List<String> ret = new ArrayList<> ();

        final ResultSetMetaData meta = rs.getMetaData ();

        while (rs.next ()) {
            for (int i = 1; i <= meta.getColumnCount (); i++) {
                final Object o = rs.getObject (i);
                ret.add (o != null ? o.toString () : "");
            }
        }

        return ret;
    }

    /**
     * Returns a connection instance based on configuration data.
     *
     * @param db the database to connect to
     * @return the connection instance
     * @throws SQLException if no connection could be obtained
     */
    protected Connection getConnection (
        final String db)
        throws SQLException
    {
        final Connection conn = SilConfigurationProvider.
            getDatabaseConnection (db);

        if (conn == null) {
            final String msg = "Not connected. Possible database "
                + "misconfiguration ?";
            LOG.error (msg);
            throw new SQLException (msg);
        }

        return conn;
    }

    /**
     * Determines the param type and sets the actual parameter
     * on the prepared statement.
     *
     * @param stmt the prepared statement on which to set parameters
     * @param index the parameter index
     * @param param the param itself; will set the statement parameter
     * appropriately, depending on its type
     */
    protected void setStatementParam (
        final PreparedStatement stmt,
        final int index,
        final SILValue param)
        throws SQLException
    {
        if (param.getType ().equals (TypeInst.BOOLEAN)) {
            stmt.setBoolean (index, param.toBoolValue ());
        }
        else if (param.getType ().equals (TypeInst.DATE)) {
            final Calendar calendar = param.toDateValue ();
            stmt.setTimestamp (index, calendar != null
                ?
                new Timestamp (calendar.getTimeInMillis ())
                :
                null);
        }
        else if (param.getType ().equals (TypeInst.NUMBER)) {
            final double val = param.toDoubleValue ();
            if (val % 1 == 0 && val >= Integer.MIN_VALUE
                && val <= Integer.MAX_VALUE) {
                stmt.setInt (index, (int) val);
            }
            else if (val % 1 == 0 && val >= Long.MIN_VALUE
                && val < Long.MAX_VALUE) {
                stmt.setLong (index, (long) val);
            }
            else {
                stmt.setDouble (index, val);
            }
        }
        else {
            stmt.setString (index, param.toStringValue ());
        }
    }

}
