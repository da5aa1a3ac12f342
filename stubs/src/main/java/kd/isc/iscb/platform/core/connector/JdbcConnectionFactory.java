// Stand-in for the host platform's class: what a JDBC database link knows of its database.
package kd.isc.iscb.platform.core.connector;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.util.db.DbType;

public class JdbcConnectionFactory {
	private final DbType type;

	public JdbcConnectionFactory(DbType type) {
		this.type = type;
	}

	/** The names of the tables in the connection's current catalog and schema. */
	public List<String> getTables(ConnectionWrapper wrapper) {
		List<String> tables = new ArrayList<String>();
		Connection cn = wrapper.getConnection();
		try (ResultSet rs = cn.getMetaData().getTables(cn.getCatalog(), cn.getSchema(), "%", new String[] { "TABLE" })) {
			while (rs.next()) {
				tables.add(rs.getString("TABLE_NAME"));
			}
			return tables;
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public DbType getDatabaseType() {
		return type;
	}
}
