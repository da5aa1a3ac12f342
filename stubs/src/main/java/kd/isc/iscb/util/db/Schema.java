// Stand-in for the host platform's class: an ordered list of columns.
package kd.isc.iscb.util.db;

import java.util.List;

public class Schema {
	private final List<Column> fields;

	public Schema(List<Column> fields) {
		this.fields = fields;
	}

	public int getFieldCount() {
		return fields.size();
	}

	public Column getField(int index) {
		return fields.get(index);
	}

	/** The column of that name, whatever its case; null when there is none. */
	public Column getField(String name) {
		int index = getFieldIndex(name);
		return index < 0 ? null : fields.get(index);
	}

	public boolean hasField(String name) {
		return getFieldIndex(name) >= 0;
	}

	public int getFieldIndex(String name) {
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).getName().equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}
}
