// Stand-in for the host platform's class: a JDBC connection of a database link.
package kd.isc.iscb.platform.core.connector;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.Table;

public class JdbcConnectionWrapper extends ConnectionWrapper {

	public JdbcConnectionWrapper(Connection connection, JdbcConnectionFactory factory) {
		super(connection, factory);
	}

	public JdbcConnectionFactory getJdbcConnectionFactory() {
		return (JdbcConnectionFactory) getFactory();
	}

	/** The table of that name, whatever its case, read from JDBC metadata; null when there is none. */
	public Table getTable(String name) {
		String found = null;
		for (String table : getJdbcConnectionFactory().getTables(this)) {
			if (table.equals(name) || found == null && table.equalsIgnoreCase(name)) {
				found = table;
			}
		}
		if (found == null) {
			return null;
		}
		DbType type = getJdbcConnectionFactory().getDatabaseType();
		try {
			Connection cn = getConnection();
			DatabaseMetaData meta = cn.getMetaData();
			TreeMap<Integer, String> keyNames = new TreeMap<Integer, String>();
			try (ResultSet rs = meta.getPrimaryKeys(cn.getCatalog(), cn.getSchema(), found)) {
				while (rs.next()) {
					keyNames.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
				}
			}
			List<Column> columns = new ArrayList<Column>();
			TreeMap<Integer, Column> keys = new TreeMap<Integer, Column>();
			try (ResultSet rs = meta.getColumns(cn.getCatalog(), cn.getSchema(), found, "%")) {
				while (rs.next()) {
					String column = rs.getString("COLUMN_NAME");
					boolean key = keyNames.containsValue(column);
					Column c = new Column(column, type.quote(column), rs.getInt("DATA_TYPE"), rs.getString("TYPE_NAME"),
							rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"), key);
					columns.add(c);
					for (Integer seq : keyNames.keySet()) {
						if (keyNames.get(seq).equals(column)) {
							keys.put(seq, c);
						}
					}
				}
			}
			return new Table(found, type.quote(found), columns, new ArrayList<Column>(keys.values()));
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
