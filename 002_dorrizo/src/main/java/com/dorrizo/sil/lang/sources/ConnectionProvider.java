package com.dorrizo.sil.lang.sources;

import java.sql.Connection;

/**
 * 
 * This class abstracts an interface to provide java.sql.Connection instances used to e.g. executed sub [] loaded from the DB.
 * 
 */
public interface ConnectionProvider {

	/**
	 * Provides new java.sql.Connection instance.
	 * The caller of this method is responsible for closing the connection.
	 * 
	 * @return a new connection
	 */
	public Connection getConnection();
}
