// Stand-in for the host platform's class: saves entity objects to their tables; a reference is stored as its id.
package kd.bos.servicehelper.operation;

import java.sql.Connection;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.db.DbUtil;

public class SaveServiceHelper {
	/** Inserts each object as a new row. */
	public static void save(DynamicObject[] objects) {
		// Every object becomes an INSERT here, even one that is already stored. The platform's
		// save updates an object that was loaded from the database.
		for (DynamicObject obj : objects) {
			List<String> columns = new ArrayList<String>();
			List<String> marks = new ArrayList<String>();
			List<Object> values = new ArrayList<Object>();
			for (Map.Entry<String, Object> e : fields(obj, true)) {
				columns.add(BusinessDataServiceHelper.column(e.getKey()));
				marks.add("?");
				values.add(e.getValue());
			}
			execute("INSERT INTO t_" + obj.getEntityName() + " (" + String.join(", ", columns) + ") VALUES ("
					+ String.join(", ", marks) + ")", values);
		}
	}

	/** Updates the row of each object's id with the fields it holds. */
	public static void update(DynamicObject[] objects) {
		for (DynamicObject obj : objects) {
			List<String> sets = new ArrayList<String>();
			List<Object> values = new ArrayList<Object>();
			for (Map.Entry<String, Object> e : fields(obj, false)) {
				sets.add(BusinessDataServiceHelper.column(e.getKey()) + " = ?");
				values.add(e.getValue());
			}
			values.add(obj.getPkValue());
			execute("UPDATE t_" + obj.getEntityName() + " SET " + String.join(", ", sets) + " WHERE fid = ?", values);
		}
	}

	private static List<Map.Entry<String, Object>> fields(DynamicObject obj, boolean withId) {
		List<Map.Entry<String, Object>> fields = new ArrayList<Map.Entry<String, Object>>();
		for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
			Object value = e.getValue() instanceof DynamicObject ? ((DynamicObject) e.getValue()).getPkValue() : e.getValue();
			// Entry collections are dropped, so this stub writes no entry rows, while the
			// platform's save also stores entries.
			if (!(value instanceof DynamicObjectCollection) && (withId || !"id".equals(e.getKey()))) {
				fields.add(new AbstractMap.SimpleEntry<String, Object>(e.getKey(), value));
			}
		}
		return fields;
	}

	private static void execute(String sql, List<Object> values) {
		Connection cn = TX.__getConnection("ISCB", false);
		try {
			DbUtil.executeUpdate(cn, sql, values, null);
		} finally {
			DbUtil.close(cn, true);
		}
	}
}
