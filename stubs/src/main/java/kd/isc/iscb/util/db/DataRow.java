// Stand-in for the host platform's class: one row of a query result.
package kd.isc.iscb.util.db;

public class DataRow {
	private final Schema schema;
	private final Object[] values;

	public DataRow(Schema schema, Object[] values) {
		this.schema = schema;
		this.values = values;
	}

	/** The value of a column, its name in any case; null when there is no such column. */
	public Object get(String name) {
		int index = schema.getFieldIndex(name);
		return index < 0 ? null : values[index];
	}

	public Object getValue(int index) {
		return values[index];
	}

	public void setValue(int index, Object value) {
		values[index] = value;
	}

	public int size() {
		return values.length;
	}

	public int getFieldCount() {
		return values.length;
	}

	public String getKey(int index) {
		return schema.getField(index).getName();
	}

	public int getFieldIndex(String name) {
		return schema.getFieldIndex(name);
	}

	public Column getField(int index) {
		return schema.getField(index);
	}
}
