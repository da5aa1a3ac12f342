// Stand-in for the host platform's class: DDL for a copy of a table on another database.
package kd.isc.iscb.util.connector;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.Table;

public class TableUtil {
	/** CREATE TABLE with the table's columns and primary key, quoted for the target type. */
	public static String createTableSQL(Table table, DbType type) {
		StringBuilder sql = new StringBuilder("CREATE TABLE ").append(type.quote(type.qualifyTableName(table.getName())))
				.append(" (");
		for (int i = 0; i < table.getFieldCount(); i++) {
			Column c = table.getField(i);
			sql.append(type.quote(c.getName())).append(' ').append(columnType(c)).append(c.isPrimaryKey() ? " NOT NULL, " : ", ");
		}
		List<String> keys = new ArrayList<String>();
		for (Column c : table.getPrimaryKeys()) {
			keys.add(type.quote(c.getName()));
		}
		return sql.append("PRIMARY KEY (").append(String.join(", ", keys)).append("))").toString();
	}

	private static String columnType(Column c) {
		switch (c.getSqlType()) {
		case Types.CHAR:
		case Types.NCHAR:
			return "CHAR(" + c.getSize() + ")";
		case Types.VARCHAR:
		case Types.NVARCHAR:
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
			return "VARCHAR(" + (c.getSize() <= 0 || c.getSize() > 4000 ? 4000 : c.getSize()) + ")";
		case Types.DECIMAL:
		case Types.NUMERIC:
			return "DECIMAL(" + (c.getSize() <= 0 || c.getSize() > 38 ? 38 : c.getSize()) + "," + Math.max(0, c.getScale()) + ")";
		case Types.INTEGER:
			return "INTEGER";
		case Types.SMALLINT:
		case Types.TINYINT:
			return "SMALLINT";
		case Types.BIGINT:
			return "BIGINT";
		case Types.DOUBLE:
		case Types.FLOAT:
			return "DOUBLE PRECISION";
		case Types.REAL:
			return "REAL";
		case Types.BOOLEAN:
		case Types.BIT:
			return "BOOLEAN";
		case Types.DATE:
			return "DATE";
		case Types.TIME:
			return "TIME";
		case Types.TIMESTAMP:
			return "TIMESTAMP";
		default:
			return c.getTypeName();
		}
	}
}
