// Stand-in for the host platform's class: JDBC statements with bound values.
package kd.isc.iscb.util.db;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.util.io.ObjectReader;

public class DbUtil {

	public static Object executeScalar(JdbcConnectionWrapper cn, String sql) {
		return executeScalar(cn, sql, Collections.emptyList(), Collections.emptyList());
	}

	/** The first value of the first row, null when there is no row. */
	public static Object executeScalar(JdbcConnectionWrapper cn, String sql, List<Object> values, List<Integer> types) {
		DataRow row = executeRow(cn.getConnection(), sql, values, types);
		return row == null ? null : row.getValue(0);
	}

	public static ObjectReader<DataRow> executeQuery(JdbcConnectionWrapper cn, String sql, List<Object> values,
			List<Integer> types) {
		return executeQuery(cn.getConnection(), sql, values, types);
	}

	/** Streams the rows; close the reader, or the connection, when done. */
	public static ObjectReader<DataRow> executeQuery(Connection cn, String sql, List<Object> values, List<Integer> types) {
		try {
			PreparedStatement ps = prepare(cn, sql, values, types);
			ps.setFetchSize(1000);
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData meta = rs.getMetaData();
			List<Column> columns = new ArrayList<Column>(meta.getColumnCount());
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				columns.add(new Column(meta.getColumnLabel(i), meta.getColumnLabel(i), meta.getColumnType(i),
						meta.getColumnTypeName(i), meta.getPrecision(i), meta.getScale(i), false));
			}
			Schema schema = new Schema(columns);
			return new ObjectReader<DataRow>() {
				@Override
				public DataRow read() {
					try {
						if (!rs.next()) {
							return null;
						}
						Object[] row = new Object[columns.size()];
						for (int i = 0; i < row.length; i++) {
							row[i] = rs.getObject(i + 1);
						}
						return new DataRow(schema, row);
					} catch (SQLException e) {
						throw wrap(e);
					}
				}

				@Override
				public void close() {
					try {
						ps.close();
					} catch (SQLException e) {
						throw wrap(e);
					}
				}
			};
		} catch (SQLException e) {
			throw wrap(e);
		}
	}

	public static List<DataRow> executeList(JdbcConnectionWrapper cn, String sql, List<Object> values, List<Integer> types) {
		return executeList(cn.getConnection(), sql, values, types);
	}

	public static List<DataRow> executeList(Connection cn, String sql, List<Object> values, List<Integer> types) {
		ObjectReader<DataRow> reader = executeQuery(cn, sql, values, types);
		try {
			List<DataRow> list = new ArrayList<DataRow>();
			for (DataRow row = reader.read(); row != null; row = reader.read()) {
				list.add(row);
			}
			return list;
		} finally {
			reader.close();
		}
	}

	/** The first row, null when there is none. */
	public static DataRow executeRow(Connection cn, String sql, List<Object> values, List<Integer> types) {
		ObjectReader<DataRow> reader = executeQuery(cn, sql, values, types);
		try {
			return reader.read();
		} finally {
			reader.close();
		}
	}

	public static int executeUpdate(JdbcConnectionWrapper cn, String sql) {
		return executeUpdate(cn.getConnection(), sql, Collections.emptyList(), Collections.emptyList());
	}

	public static int executeUpdate(Connection cn, String sql, List<Object> values, List<Integer> types) {
		try (PreparedStatement ps = prepare(cn, sql, values, types)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw wrap(e);
		}
	}

	public static void executeBatch(Connection cn, String sql, List<List<Object>> batch, List<Integer> types) {
		try (PreparedStatement ps = cn.prepareStatement(sql)) {
			for (List<Object> values : batch) {
				bind(ps, values, types);
				ps.addBatch();
			}
			ps.executeBatch();
		} catch (SQLException e) {
			throw wrap(e);
		}
	}

	public static void close(Connection cn, boolean ignoreErrors) {
		if (cn != null) {
			try {
				cn.close();
			} catch (SQLException e) {
				if (!ignoreErrors) {
					throw wrap(e);
				}
			}
		}
	}

	/** About how many bytes the row's values take. */
	public static int calcBytes(DataRow row) {
		int bytes = 0;
		for (int i = 0; i < row.size(); i++) {
			Object value = row.getValue(i);
			if (value instanceof String) {
				bytes += ((String) value).getBytes(StandardCharsets.UTF_8).length;
			} else if (value instanceof byte[]) {
				bytes += ((byte[]) value).length;
			} else if (value != null) {
				bytes += 8;
			}
		}
		return bytes;
	}

	private static PreparedStatement prepare(Connection cn, String sql, List<Object> values, List<Integer> types)
			throws SQLException {
		PreparedStatement ps = cn.prepareStatement(sql);
		bind(ps, values, types);
		return ps;
	}

	/** Without types, each value is bound as it is. */
	private static void bind(PreparedStatement ps, List<Object> values, List<Integer> types) throws SQLException {
		for (int i = 0; i < values.size(); i++) {
			Object value = values.get(i) instanceof Character ? values.get(i).toString() : values.get(i);
			if (types == null) {
				ps.setObject(i + 1, value);
			} else if (value == null) {
				ps.setNull(i + 1, types.get(i));
			} else {
				ps.setObject(i + 1, value, types.get(i));
			}
		}
	}

	private static RuntimeException wrap(SQLException e) {
		return new IllegalStateException(e.getMessage(), e);
	}
}
