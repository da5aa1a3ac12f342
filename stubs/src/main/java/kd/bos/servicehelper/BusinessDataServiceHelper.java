// Stand-in for the host platform's class: loads entity objects from their tables in the ISCB database.
// Entity x is table t_x, field y is column fy; references and entries are named in entity-meta.properties.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;

public class BusinessDataServiceHelper {
	private static final Properties META = new Properties();

	static {
		try {
			Enumeration<URL> urls = BusinessDataServiceHelper.class.getClassLoader().getResources("entity-meta.properties");
			while (urls.hasMoreElements()) {
				try (InputStream in = urls.nextElement().openStream()) {
					META.load(in);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The column of a field: id is fid, y is fy. */
	public static String column(String field) {
		return "f" + field.trim().toLowerCase(Locale.ENGLISH);
	}

	public static DynamicObject loadSingle(Object id, String entity) {
		return loadSingle(entity, null, new QFilter[] { new QFilter("id", "=", id) });
	}

	public static DynamicObject loadSingle(String entity, QFilter[] filters) {
		return loadSingle(entity, null, filters);
	}

	/** The first match with the fields named (all when null), or null. */
	public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
		List<Object> values = new ArrayList<Object>();
		List<String> wheres = new ArrayList<String>();
		for (QFilter filter : filters) {
			wheres.add(filter.toSql(values));
		}
		String where = wheres.isEmpty() ? "" : " WHERE " + String.join(" AND ", wheres);
		List<DataRow> rows = query("SELECT * FROM t_" + entity + where, values);
		return rows.isEmpty() ? null : toObject(entity, fields == null ? null : Arrays.asList(fields.split("\\s*,\\s*")), rows.get(0));
	}

	/**
	 * This stub reads the database on every call, just like loadSingle, and keeps no cache. The
	 * platform's method of this name serves repeated loads from its cache.
	 */
	public static DynamicObject loadSingleFromCache(Object id, String entity) {
		return loadSingle(id, entity);
	}

	public static DynamicObject loadSingleFromCache(Object id, String entity, String fields) {
		return loadSingle(entity, fields, new QFilter[] { new QFilter("id", "=", id) });
	}

	public static DynamicObject newDynamicObject(String entity) {
		return new DynamicObject(entity);
	}

	private static DynamicObject toObject(String entity, List<String> fields, DataRow row) {
		DynamicObject obj = new DynamicObject(entity);
		for (int i = 0; i < row.size(); i++) {
			String name = row.getKey(i).toLowerCase(Locale.ENGLISH).substring(1);
			if (fields == null || fields.contains(name)) {
				String ref = META.getProperty(entity + '.' + name);
				Object value = row.getValue(i);
				obj.set(name, ref == null || value == null ? value : loadSingle(value, ref));
			}
		}
		for (String key : META.stringPropertyNames()) {
			String name = key.substring(key.lastIndexOf('.') + 1);
			boolean entry = key.equals(entity + '.' + name) && META.getProperty(key).startsWith("t_");
			if (entry && (fields == null || fields.contains(name))) {
				DynamicObjectCollection entries = new DynamicObjectCollection();
				for (DataRow r : query("SELECT * FROM " + META.getProperty(key) + " WHERE fid = ? ORDER BY fseq",
						Arrays.asList(obj.getPkValue()))) {
					entries.add(toObject(key, null, r));
				}
				obj.set(name, entries);
			}
		}
		return obj;
	}

	private static List<DataRow> query(String sql, List<Object> values) {
		Connection cn = TX.__getConnection("ISCB", true);
		try {
			return DbUtil.executeList(cn, sql, values, null);
		} finally {
			DbUtil.close(cn, true);
		}
	}
}
