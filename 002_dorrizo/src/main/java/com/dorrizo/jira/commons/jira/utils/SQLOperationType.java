package com.dorrizo.jira.commons.jira.utils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ofbiz.core.entity.GenericDataSourceException;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.jdbc.SQLProcessor;

/**
 * Enum type for executing corresponding type of operation
 * 
 */
enum SQLOperationType {
	
	/**
	 * Rename column.
	 */
	RENAME_COLUMN {
		@Override
		String setArgs(SQLArgs args) {
			try {
				// The rename is built only if the source column exists and the target name is not
				// yet taken, so an existing column is never overwritten.
				if (!containColumn(args.getFromTable(), args.getFromColumn()) || containColumn(args.getFromTable(), args.getToColumn())) {
					return "";
				}
				return "ALTER TABLE " + args.getFromTable() + " RENAME COLUMN " + args.getFromColumn() + " TO "
						+ args.getToColumn() + ";";
			} catch (Exception e) {
				// Any error, including one from the column probe, yields an empty statement; the
				// cause is logged only at debug level.
				if (LOG.isDebugEnabled()) LOG.debug("Exception :", e);
			}
			return "";
		}
	},

	/**
	 * Move data from one column other column in the same table.
	 */
	MOVE_DATA_FROM_COLUMN {
		@Override
		String setArgs(SQLArgs args) {
			try {
				// Both columns must already exist in the same table, or no statement is built.
				if (!containColumn(args.getFromTable(), args.getFromColumn()) || !containColumn(args.getFromTable(), args.getToColumn())) {
					return "";
				}
				return "UPDATE " + args.getFromTable() + "" + " SET "
						+ args.getToColumn() + " = " + args.getFromColumn() + ";";
			} catch (Exception e) {
				if (LOG.isDebugEnabled()) LOG.debug("Exception :", e);
			}
			return "";
		}
	},

	/**
	 * Move data from one table to other table using join table.
	 */
	MOVE_DATA_FROM_TABLE {
		@Override
		String setArgs(SQLArgs args) {
			try {
				// The source column is looked up in fromTable and the target column in toTable.
				// The join condition goes into the SQL verbatim and is not checked.
				if (!containColumn(args.getFromTable(), args.getFromColumn()) || !containColumn(args.getToTable(), args.getToColumn())) {
					return "";
				}
				return "UPDATE " + args.getToTable() + " SET "
						+ args.getToColumn() + " = " + args.getFromColumn() + " FROM " + args.getFromTable()
						+ " WHERE " + args.getJoinCondition() + ";";
			} catch (Exception e) {
				if (LOG.isDebugEnabled()) LOG.debug("Exception :", e);
			}
			return "";
		}
	},

	/**
	 * Drop column.
	 */
	DROP_COLUMN {
		@Override
		String setArgs(SQLArgs args) {
			try {
				if (!containColumn(args.getFromTable(), args.getFromColumn())) {
					return "";
				}
				return "ALTER TABLE " + args.getFromTable() + " DROP COLUMN "
						+ args.getFromColumn() + ";";
			} catch (Exception e) {
				if (LOG.isDebugEnabled()) LOG.debug("Exception :", e);
			}
			return "";
		}
	},

	/**
	 * Create column (if not exists).
	 */
	CREATE_COLUMN {
		@Override
		String setArgs(SQLArgs args) {
			try {
				// The column is added only when it is absent, so calling this again does nothing.
				if (containColumn(args.getFromTable(), args.getFromColumn())) {
					return "";
				}				
				return "ALTER TABLE " + args.getFromTable() + " ADD COLUMN "
						+ args.getFromColumn() + " " + args.getType() + ";";
			} catch (Exception e) {
				if (LOG.isDebugEnabled()) LOG.debug("Exception :", e);
			}
			return "";
		}
	};

	private static final Log LOG = LogFactory.getLog(SQLOperationType.class);

	/**
	 * Sets the operation arguments.
	 *
	 * @param args the arguments
	 * @return the string
	 */
	abstract String setArgs(SQLArgs args);

	/**
	 * Precondition is checked and operation will be executed
	 *
	 * @param args the args
	 * @return false if not connected to the database, true otherwise
	 * @throws Exception the exception
	 */
	protected boolean execute(SQLArgs args) throws Exception {
		SQLProcessor sqlProc = null;
		Connection conn;
		try {
			sqlProc = new SQLProcessor("defaultDS");
			conn = sqlProc.getConnection();
			if (conn == null) {
				if (LOG.isErrorEnabled()) LOG.error("Not connected to jira database. Aborting update");
				return false;
			}
			// setArgs runs its column checks on separate connections before this runs. When a
			// check fails, setArgs returns an empty string and nothing is executed.
			String sql = setArgs(args);
			if (!sql.isEmpty()) {
				Statement stmt = conn.createStatement();
				stmt.executeUpdate(sql);
				conn.commit();
			}
		} catch (GenericEntityException e) {
			// Only GenericEntityException is caught here. A SQLException from the statement or
			// commit reaches the caller.
			if (LOG.isErrorEnabled()) LOG.error("GenericEntityException :", e);
			return false;
		} finally {
			try {
				sqlProc.close();
			} catch (GenericDataSourceException e) {
				if (LOG.isDebugEnabled()) LOG.debug("GenericDataSourceException :", e);
			}
		}
		// True means a connection was obtained, not that the schema or data changed.
		return true;
	}
	
	/**
	 * Check if table contains needed column.
	 *
	 * @param table the table
	 * @param column the column
	 * @return true, if table contains needed column
	 */
	private static boolean containColumn(String table, String column) {
		SQLProcessor sqlProc = null;
		try {
			sqlProc = new SQLProcessor("defaultDS");
			Connection connection = sqlProc.getConnection();
			DatabaseMetaData meta = connection.getMetaData();
			// The table's existence is confirmed through metadata first, so the SELECT below only
			// runs against an existing table.
			if (!meta.getTables(null, null, table, null).next()) {
				LOG.debug("DB table (" + table + ") or does not exist: ");
				return false;
			}
			Statement stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT * FROM " + table);
			ResultSetMetaData rsmtdata = rs.getMetaData();
			int colData = rsmtdata.getColumnCount();
			for (int i = 1; i <= colData; i++) {
				// Only the result-set metadata is read, never the rows. Names are compared with
				// equals, so case must match exactly.
				if (rsmtdata.getColumnName(i).equals(column)) return true;
			}
		} catch (Exception e) {
			if (LOG.isDebugEnabled()) LOG.debug("DB table (" + table + ") column -> " + column + ": ", e);
			// Errors and missing columns both give false, so callers treat any failure as "column
			// absent".
			return false;
		} finally {
			try {
				if (sqlProc != null) sqlProc.close();
			} catch (GenericDataSourceException e) {
				if (LOG.isDebugEnabled()) LOG.debug("GenericDataSourceException :", e);
			}
		}
		return false;
	}

}
