// Stand-in for the host platform's class: an open connection of a database link.
package kd.isc.iscb.platform.core.connector;

import java.sql.Connection;

import kd.isc.iscb.util.db.DbUtil;

public class ConnectionWrapper implements AutoCloseable {
	private final Connection connection;
	private final Object factory;

	public ConnectionWrapper(Connection connection, Object factory) {
		this.connection = connection;
		this.factory = factory;
	}

	public Connection getConnection() {
		return connection;
	}

	public Object getFactory() {
		return factory;
	}

	@Override
	public void close() {
		DbUtil.close(connection, true);
	}
}
