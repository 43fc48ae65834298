/*
 * Reads script text and its timestamp from one database row, chosen by an id value in a configured
 * id column. Each call to getReader or getTimestamp gets a new connection from the
 * ConnectionProvider, runs one SELECT and closes everything through try-with-resources. Because of
 * this, close() has nothing to release. SQL failures are logged and rethrown as
 * SILSourceException.
 */
package com.dorrizo.sil.lang.sources;

import com.dorrizo.common.util.StringUtils;
import com.dorrizo.sil.lang.SILScriptSource;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SILDatabaseSource implements SILScriptSource {
	private static final Log LOG = LogFactory.getLog(SILDatabaseSource.class);
	private final String schemaName;
	private final String tableName;
	private String idColumnName;
	private String textColumnName;
	private String tsColumnName;
	private long id;
	/**
	 * Supplies a new connection on each query, and this class closes every connection it gets.
	 */
	private ConnectionProvider connProvider;

	public SILDatabaseSource(ConnectionProvider connProvider, String schemaName, String tableName, long id, String idColumnName, String textColumnName, String tsColumnName) {
		this.connProvider = connProvider;
		this.schemaName = schemaName;
		this.tableName = tableName;
		this.id = id;
		this.idColumnName = idColumnName;
		this.textColumnName = textColumnName;
		this.tsColumnName = tsColumnName;
	}

	@Override
	public Reader getReader() throws IOException {
		// Hits the database on every call. A missing text becomes an empty reader, so callers
		// never get null.
		String programText = getSourceFromDB();
		return new StringReader(programText != null ? programText : "");
	}

	@Override
	public String getProgramName() {
		// The name is built from the table, id and text column, for example "CLOB-SCRIPTS-7-BODY"
		// for table SCRIPTS, id 7 and column BODY.
		StringBuilder sb = new StringBuilder("CLOB-");
		sb.append(tableName).append("-").append(id).append("-").append(textColumnName);
		return sb.toString();
	}

	@Override
	public long getTimestamp() {
		// With no timestamp column set, no query runs and 0 is returned.
		return tsColumnName == null ? 0 : getTimestampFromDB();
	}

	@Override
	public void close() {
		// Nothing to release: each query closes its own connection.
	}

	private String getSourceFromDB() {
		// When the trimmed schema name comes back null, the table name is used alone; otherwise it
		// is qualified as schema.table.
		final String entity = StringUtils.trim(schemaName) == null ? tableName : String.format("%s.%s", schemaName, tableName);
		final String sql = String.format("SELECT %s FROM %s WHERE %s = %s", textColumnName, entity, idColumnName, id);

		try (final Connection conn = connProvider.getConnection()) {
			try (final Statement stmt = conn.createStatement()) {
				try (final ResultSet rs = stmt.executeQuery(sql)) {
					// Only the first row is read. When no row matches, the method falls through
					// and returns "" below.
					if (rs.next())
						return rs.getString(1);
				}
			}
		} catch (SQLException e) {
			// The message names the table and id, so a failure can be traced to its row.
			final String msg = String.format("Cannot read the text of the program (%s, %d)", tableName, id);
			LOG.error(msg, e);
			throw new SILSourceException(msg, e);
		}
		return "";
	}

	private long getTimestampFromDB() {
		final String entity = StringUtils.trim(schemaName) == null ? tableName : String.format("%s.%s", schemaName, tableName);
		final String sql = String.format("SELECT %s FROM %s WHERE %s = %s", tsColumnName, entity, idColumnName, id);

		try (final Connection conn = connProvider.getConnection()) {
			try (final Statement stmt = conn.createStatement()) {
				try (final ResultSet rs = stmt.executeQuery(sql)) {
					if (rs.next()) {
						// getLong returns 0 for an SQL NULL, so a row with an empty timestamp also
						// gives 0.
						final Long timestamp = rs.getLong(1);
						return timestamp != null ? timestamp : 0;
					}
				}
			}
		} catch (SQLException e) {
			final String msg = String.format("Cannot read the TS of the program (%s, %d)", tableName, id);
			LOG.error(msg, e);
			throw new SILSourceException(msg, e);
		}
		return 0;
	}
}
