// Stand-in for the host platform's class: a column of a table or of a query result.
package kd.isc.iscb.util.db;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import kd.isc.iscb.util.dt.D;

public class Column {
	private final String name;
	private final String binding;
	private final int sqlType;
	private final String typeName;
	private final int size;
	private final int scale;
	private final boolean primaryKey;

	public Column(String name, String binding, int sqlType, String typeName, int size, int scale, boolean primaryKey) {
		this.name = name;
		this.binding = binding;
		this.sqlType = sqlType;
		this.typeName = typeName;
		this.size = size;
		this.scale = scale;
		this.primaryKey = primaryKey;
	}

	public String getName() {
		return name;
	}

	/** The quoted name, as it stands in SQL. */
	public String getBinding() {
		return binding;
	}

	public int getSqlType() {
		return sqlType;
	}

	public String getTypeName() {
		return typeName;
	}

	public int getSize() {
		return size;
	}

	public int getScale() {
		return scale;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	/** The value as the Java type of this column; text is parsed. */
	public Object narrow(Object value) {
		if (value == null) {
			return null;
		}
		switch (sqlType) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
			return value.toString();
		case Types.BIGINT:
			return D.l(value);
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			return D.i(value);
		case Types.DECIMAL:
		case Types.NUMERIC:
			return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			return D.d(value);
		case Types.BOOLEAN:
		case Types.BIT:
			return D.x(value);
		case Types.DATE:
			if (value instanceof java.sql.Date) {
				return value;
			}
			return value instanceof String ? java.sql.Date.valueOf(value.toString().trim()) : new java.sql.Date(D.l(value));
		case Types.TIME:
			return value instanceof String ? Time.valueOf(value.toString().trim()) : new Time(D.l(value));
		case Types.TIMESTAMP:
			return D.t(value);
		default:
			return value;
		}
	}

	/** A value that JDBC drivers accept. */
	public Object unwrap(Object value) {
		if (value instanceof Date && !(value instanceof Timestamp || value instanceof java.sql.Date || value instanceof Time)) {
			return new Timestamp(((Date) value).getTime());
		}
		return value instanceof Character ? value.toString() : value;
	}

	public Object toSqlParam(Object value) {
		return unwrap(narrow(value));
	}
}
