// Stand-in for the host platform's class: writes rows to a table in JDBC batches.
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;

public class DataBatchWriter {
	/** Inserts the rows; each value is narrowed to the table's column of its name. */
	public static void batchInsert(JdbcConnectionWrapper cn, Table table, List<DataRow> rows) {
		if (!rows.isEmpty()) {
			List<Column> columns = new ArrayList<Column>();
			List<String> bindings = new ArrayList<String>();
			List<String> marks = new ArrayList<String>();
			for (int i = 0; i < rows.get(0).getFieldCount(); i++) {
				Column c = table.getField(rows.get(0).getKey(i));
				columns.add(c);
				bindings.add(c.getBinding());
				marks.add("?");
			}
			String sql = "INSERT INTO " + table.getQuotedName() + " (" + String.join(", ", bindings) + ") VALUES ("
					+ String.join(", ", marks) + ")";
			write(cn, sql, rows, columns);
		}
	}

	/** Updates the fields of the rows whose keys match. */
	public static void batchUpdate(JdbcConnectionWrapper cn, Table table, List<DataRow> rows, String[] fields,
			List<Column> keys, Column key) {
		if (!rows.isEmpty()) {
			List<Column> columns = new ArrayList<Column>();
			List<String> sets = new ArrayList<String>();
			List<String> wheres = new ArrayList<String>();
			for (String field : fields) {
				Column c = table.getField(field);
				columns.add(c);
				sets.add(c.getBinding() + " = ?");
			}
			for (Column c : keys) {
				columns.add(c);
				wheres.add(c.getBinding() + " = ?");
			}
			String sql = "UPDATE " + table.getQuotedName() + " SET " + String.join(", ", sets) + " WHERE "
					+ String.join(" AND ", wheres);
			write(cn, sql, rows, columns);
		}
	}

	private static void write(JdbcConnectionWrapper cn, String sql, List<DataRow> rows, List<Column> columns) {
		List<Integer> types = new ArrayList<Integer>();
		for (Column c : columns) {
			types.add(c.getSqlType());
		}
		List<List<Object>> batch = new ArrayList<List<Object>>(rows.size());
		for (DataRow row : rows) {
			List<Object> values = new ArrayList<Object>(columns.size());
			for (Column c : columns) {
				values.add(c.unwrap(c.narrow(row.get(c.getName()))));
			}
			batch.add(values);
		}
		DbUtil.executeBatch(cn.getConnection(), sql, batch, types);
	}
}
