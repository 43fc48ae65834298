/*
 * Calls a stored procedure by turning the procedure name into a JDBC call escape with one
 * placeholder per parameter and preparing it as a callable statement. Execution uses plain
 * execute(), which reports whether the first result is a result set.
 */
package com.dorrizo.sil.lang.routines;

import com.dorrizo.common.util.MutableString;
import com.dorrizo.sil.lang.KeyableArraySILObject;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SQLCallStoredProcedureRoutine extends AbstractSqlRoutine
{
    private static final Log LOG = LogFactory.getLog(SQLCallStoredProcedureRoutine.class); // our own logger...

    public SQLCallStoredProcedureRoutine(String name)
    {
        super(name);
    }

    @Override
    public String getParams() {
        return "(jndi, procedureName, [params_array])";
    }

    @Override
    protected boolean executeStatement(PreparedStatement statement, String sql) throws SQLException {
        // True when the first result is a ResultSet, false for an update count or no result.
        return statement.execute();
    }

    @Override
    public SILType<KeyableArraySILObject<MutableString>> getReturnType() {
        return TypeInst.STRING_ARR;
    }

    @Override
    protected PreparedStatement getPreparedStatement(Connection conn, String sql, List<SILValue> params) throws SQLException {

        StringBuilder query = getQuery(sql, params);
        // prepareCall yields a CallableStatement, which is itself a PreparedStatement.
        return conn.prepareCall(query.toString());

    }

    private StringBuilder getQuery(String procedure, List<SILValue> parameters) {


        StringBuilder query = new StringBuilder("{call ").append(procedure);
        query.append("(");

        // Three parameters give "{call proc(?,?,?)}"; none or null gives "{call proc()}".
        if (parameters != null && !parameters.isEmpty()) {

            for (int i = 0; i < parameters.size(); i++) {
                query.append("?,");
            }
            query.deleteCharAt(query.length() - 1); // remove the last comma

        }
        query.append(")}");

        if (LOG.isDebugEnabled())
        {
            LOG.debug(String.format("Query: %s", query));
        }
        return query;
    }
}
