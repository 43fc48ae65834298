// The host's JNDI naming context (part of the host stand-in: Jira is not rebuilt).
package host;

import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;
import javax.sql.DataSource;

/**
 * The initial context of the host: it holds the data sources named in the host's settings
 * (ds.&lt;name&gt;.url, .user, .password), bound under their names, as an application server does.
 */
public class HostNaming implements InitialContextFactory {

	private static final Map<String, Object> BINDINGS = new ConcurrentHashMap<String, Object>();

	public static void bind(String name, Object value) {
		BINDINGS.put(name, value);
	}

	public static void clear() {
		BINDINGS.clear();
	}

	@Override
	public Context getInitialContext(Hashtable<?, ?> environment) {
		return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "lookup":
				String name = String.valueOf(args[0]);
				Object value = BINDINGS.get(name);
				if (value == null) {
					throw new NameNotFoundException(name);
				}
				return value;
			case "close":
				return null;
			case "getEnvironment":
				return new Hashtable<Object, Object>();
			default:
				throw new UnsupportedOperationException("Context." + method.getName());
			}
		});
	}

	/** A data source that opens a new connection through DriverManager each time. */
	public static DataSource dataSource(final String url, final String user, final String password) {
		return new DataSource() {
			@Override
			public Connection getConnection() throws SQLException {
				return DriverManager.getConnection(url, user, password);
			}

			@Override
			public Connection getConnection(String u, String p) throws SQLException {
				return DriverManager.getConnection(url, u, p);
			}

			@Override
			public PrintWriter getLogWriter() {
				return null;
			}

			@Override
			public void setLogWriter(PrintWriter out) {
			}

			@Override
			public void setLoginTimeout(int seconds) {
			}

			@Override
			public int getLoginTimeout() {
				return 0;
			}

			@Override
			public Logger getParentLogger() throws SQLFeatureNotSupportedException {
				throw new SQLFeatureNotSupportedException();
			}

			@Override
			public <T> T unwrap(Class<T> iface) throws SQLException {
				throw new SQLException("Not a wrapper");
			}

			@Override
			public boolean isWrapperFor(Class<?> iface) {
				return false;
			}
		};
	}
}
