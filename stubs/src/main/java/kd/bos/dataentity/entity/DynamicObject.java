// Stand-in for the host platform's class: a loaded entity object, its fields in a map.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.util.dt.D;

public class DynamicObject {
	private final String entityName;
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public DynamicObject(String entityName) {
		this.entityName = entityName;
	}

	public String getEntityName() {
		return entityName;
	}

	/** The fields that are set, in the order they were set. */
	public Map<String, Object> getValues() {
		return values;
	}

	public Object get(String name) {
		return values.get(name);
	}

	public void set(String name, Object value) {
		values.put(name, value);
	}

	public Object getPkValue() {
		return values.get("id");
	}

	public String getString(String name) {
		Object value = values.get(name);
		return value == null ? null : value.toString();
	}

	public long getLong(String name) {
		return D.l(values.get(name));
	}

	public int getInt(String name) {
		return D.i(values.get(name));
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) values.get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) values.get(name);
	}
}
