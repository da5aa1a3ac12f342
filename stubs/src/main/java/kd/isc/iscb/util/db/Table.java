// Stand-in for the host platform's class: a database table with its primary key.
package kd.isc.iscb.util.db;

import java.util.List;

public class Table extends Schema {
	private final String name;
	private final String quotedName;
	private final List<Column> primaryKeys;

	public Table(String name, String quotedName, List<Column> fields, List<Column> primaryKeys) {
		super(fields);
		this.name = name;
		this.quotedName = quotedName;
		this.primaryKeys = primaryKeys;
	}

	public String getName() {
		return name;
	}

	public String getQuotedName() {
		return quotedName;
	}

	/** The key columns in key order. */
	public List<Column> getPrimaryKeys() {
		return primaryKeys;
	}

	public Column getPrimaryKey() {
		return primaryKeys.isEmpty() ? null : primaryKeys.get(0);
	}
}
