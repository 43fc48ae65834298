/*
 * Reports as a SIL boolean whether a named database can be reached. It trims the database name and
 * the optional SQL argument, then opens a connection through SilConfigurationProvider. The answer
 * is true only when that connection is non-null and open and, if SQL was given, the statement runs
 * without an SQLException. Missing arguments, a null or closed connection and an SQLException all
 * yield false after logging, and none of them is rethrown.
 */
package com.dorrizo.sil.lang.routines;

import com.dorrizo.common.util.MutableBoolean;
import com.dorrizo.common.util.StringUtils;
import com.dorrizo.sil.config.SilConfigurationProvider;
import com.dorrizo.sil.lang.AbstractRoutine;
import com.dorrizo.sil.lang.SILContext;
import com.dorrizo.sil.lang.SILType;
import com.dorrizo.sil.lang.type.TypeInst;
import com.dorrizo.sil.lang.value.SILValue;
import com.dorrizo.sil.lang.value.SILValueFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Routine for indicating whether a database is accessible.
 */
public class DatabaseAvailable
    extends
    AbstractRoutine<MutableBoolean>
{

    /**
     * Logger
     */
    private static final Log LOG =
        LogFactory.getLog (DatabaseAvailable.class);
    private static final SILType[] TYPES_1 = { TypeInst.STRING };
    private static final SILType[] TYPES_2 = { TypeInst.STRING, TypeInst.STRING };

    /**
     * Constructor.
     *
     * @param name The name of the function
     */
    public DatabaseAvailable (
        final String name)
    {
        // Two signatures are accepted: the database name alone, or the database name followed by
        // an SQL string to probe with.
        super (name, new SILType[][] { TYPES_1, TYPES_2 });
    }
    
    @Override
    protected SILValue<MutableBoolean> executeRoutine (
        final SILContext ctx,
        final List<SILValue> params)
    {
        final SILValue valdb = params.get (0);
        final String db = StringUtils.trim (valdb != null ? valdb.toStringValue () : null);
        String sql = null;
        // The SQL argument is validated before the database one, so when both are missing only "No
        // SQL specified." is logged; a trimmed value of null counts as missing.
        if (params.size () == 2) {
            final SILValue valsql = params.get (1);
            sql = StringUtils.trim (valsql != null ? valsql.toStringValue () : null);
            if (valsql == null || sql == null) {
                LOG.error ("No SQL specified.");
                return SILValueFactory.bool (false);
            }
        }

        if (valdb == null || db == null) {
            LOG.error ("No database specified.");
            return SILValueFactory.bool (false);
        }

        // Declared outside the try-with-resources so the finally block can close it; only the
        // connection is closed automatically.
        Statement stmt = null;

        try (
            final Connection conn = SilConfigurationProvider.getDatabaseConnection (db))
        {
            if (conn == null) {
                final String msg = "Not connected. Possible database "
                    + "misconfiguration ?";
                LOG.error (msg);
                return SILValueFactory.bool (false);
            }

            if (conn.isClosed ()) {
                return SILValueFactory.bool (false);
            }

            // Without SQL, availability means just a non-null, open connection; with SQL, the
            // statement's results or update count are ignored and only success matters.
            if (sql != null) {
                stmt = conn.createStatement ();
                stmt.execute (sql);
            }

            return SILValueFactory.bool (true);
        }
        catch (final SQLException ex) {
            final String msg = String.format (
                "Could not execute SQL >>%s<< on database %s.",
                sql,
                db);
            LOG.error (msg, ex);
        }
        finally {
            if (stmt != null) {
                try {
                    stmt.close ();
                } catch (final SQLException ex) {
                    LOG.debug ("Connection closed failed.");
                }
            }
        }

        // Reached only after an SQLException was caught and logged above.
        return SILValueFactory.bool (false);
    }

    @Override
    public String getParams ()
    {
        return "(dbstring [, sqlstring])";
    }

    @Override
    public SILType<MutableBoolean> getReturnType ()
    {
        return TypeInst.BOOLEAN;
    }
}
