/*
 * Runs one SQL statement against a named database connection and returns its output as a flat
 * string array. executeRoutine checks the database and SQL arguments. executeSQL then opens the
 * connection and chooses plain execution when only those two arguments are given, or prepared
 * execution when more follow, binding the extras in order. Queries yield their cells row by row,
 * other statements yield their update count, and errors are logged and surface as an empty array.
 */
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
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SQLRoutine extends AbstractRoutine<KeyableArraySILObject<MutableString>> {
    private static final Log LOG = LogFactory.getLog(SQLRoutine.class);

    public SQLRoutine(String name) {
        super(name, (SILType[]) null, false);
    }

    @Override
    public String getParams() {
        return "(dbstring, sqlstring)";
    }

    @Override
    protected SILValue<KeyableArraySILObject<MutableString>> executeRoutine(
            SILContext ctx, List<SILValue> params) {
        String error = null;
        SILValue valdb = params.get(0);
        String db = StringUtils.trim(valdb != null ? valdb.toStringValue() : null); 

        SILValue valsql = params.get(1);
        String sql = StringUtils.trim(valsql != null ? valsql.toStringValue() : null); 

        if (null == valdb || null == db) {
            error = "No database specified.";
            LOG.error(error);
            return SILValueFactory.stringArray();
        }

        if (null == valsql || null == sql) {
            error = "No SQL specified.";
            LOG.error(error);
            return SILValueFactory.stringArray();
        }

        // With exactly two arguments sqlParams is null and the plain Statement path runs; a third
        // argument or more selects the prepared path.
        List<SILValue> sqlParams = params.size() > 2 ? params.subList(2, params.size()) : null;

        ArrayList<String> result = executeSQL(db, sql, sqlParams);

        if (null == result) {
            error = "SQL execution failed, check log for details.";
            LOG.error(error);
            return SILValueFactory.stringArray();
        }

        return SILValueFactory.stringArray(result.toArray(new String[result.size()]));
    }

    private ArrayList<String> executeSQL(String db, String sql, List<SILValue> params) {
        ArrayList<String> ret = null;
        // Try-with-resources closes the connection on every path; an SQLException, including the
        // one getConnection throws for a missing connection, is logged and leaves ret null.
        try (Connection conn = getConnection(db)) { 
            ret = (null != params) ? executePreparedSQL(conn, sql, params) : executeSQL(conn, sql);
        } catch (SQLException ex) {
            String msg = String.format("Could not execute SQL >>%s<< on database %s.", sql, db);
            LOG.error(msg, ex);
        }
        return ret;
    }

    /**
     * Turns a null connection from the configuration provider into an SQLException so executeSQL
     * handles it like any other database failure.
     */
    private Connection getConnection(String db) throws SQLException {
        Connection conn = SilConfigurationProvider.getDatabaseConnection(db);
        if (null == conn) {
            String msg = "Not connected. Possible database misconfiguration ?";
            LOG.error(msg);
            throw new SQLException(msg);
        }
        return conn;
    }

    private ArrayList<String> executeSQL(Connection conn, String sql) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            ArrayList<String> ret = new ArrayList<>();

            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Executing SQL >>%s<<", sql));
            }

            // execute reports whether the first result is a result set; for an update the list
            // holds one element, the row count, e.g. "3" after three rows change.
            boolean hasResults = stmt.execute(sql);
            if (hasResults) {
                ResultSet rs = stmt.getResultSet();
                ret.addAll(gatherResults(rs));
            } else {
                int nRows = stmt.getUpdateCount();
                ret.add(String.valueOf(nRows));
            }
            return ret;
        }
    }

    private ArrayList<String> executePreparedSQL(Connection conn, String sql, List<SILValue> params) 
            throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            ParameterMetaData paramMeta = stmt.getParameterMetaData(); 
            int paramCount = paramMeta.getParameterCount();
            // The placeholder count reported by the driver must equal the number of supplied
            // values exactly; a mismatch returns null, which executeRoutine reports as a failed
            // execution.
            if (paramCount != params.size()) {
                String msg = String.format(
                        "Invalid number of sql parameters provided. "
                                + "Expected >>%d<<, but we got >>%d<<.",
                        paramCount, params.size());
                LOG.error(msg);
                return null;
            }

            ArrayList<String> ret = new ArrayList<>();

            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Executing SQL >>%s<< with params >>%s<<", sql, params));
            }

            for (int i = 0; i < params.size(); i++) {
                setStatementParam(stmt, i + 1, params.get(i));
            }
            boolean hasResults = stmt.execute();
            if (hasResults) {
                ResultSet rs = stmt.getResultSet();
                ret.addAll(gatherResults(rs));
            } else {
                int nRows = stmt.getUpdateCount();
                ret.add(String.valueOf(nRows));
            }
            return ret;
        }
    }

    /**
     * Flattens all rows into one list in row-major order with no row separators: two rows of three
     * columns give six strings, and null cells become empty strings.
     */
    private ArrayList<String> gatherResults(ResultSet rs) throws SQLException {
        final ArrayList<String> ret = new ArrayList<String>();
        final ResultSetMetaData meta = rs.getMetaData();    
        while (rs.next()) {
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                Object o = rs.getObject(i);
                ret.add(o != null ? o.toString() : "");
            }
        }
        return ret;
    }

    /**
     * Picks the JDBC setter from the script value's type: booleans as boolean, dates as timestamps
     * (a null calendar binds SQL null), numbers as below, and everything else as a string.
     */
    private void setStatementParam(PreparedStatement stmt, int index, SILValue param)
            throws SQLException {
        if (param.getType().equals(TypeInst.BOOLEAN)) {
            stmt.setBoolean(index, param.toBoolValue());
        } else if (param.getType().equals(TypeInst.DATE)) {
            Calendar calendar = param.toDateValue();
            stmt.setTimestamp(index, 
                    null != calendar ? new Timestamp(calendar.getTimeInMillis()) : null);
        } else if (param.getType().equals(TypeInst.NUMBER)) {
            double val = param.toDoubleValue();
            // Numbers arrive as double and are narrowed when nothing is lost: 42.0 binds as int
            // 42, 5000000000.0 fails the int round trip and binds as long, and 2.5 binds as
            // double.
            if (val == (int) val) {
                stmt.setInt(index, (int) val);
            } else if (val % 1 == 0 && val >= Long.MIN_VALUE && val < Long.MAX_VALUE) {
                stmt.setLong(index, (long) val);
            } else {
                stmt.setDouble(index, val);
            }
        } else {
            stmt.setString(index, param.toStringValue());
        }
    }

    @Override
    public SILType<KeyableArraySILObject<MutableString>> getReturnType() {
        return TypeInst.STRING_ARR;
    }
}
