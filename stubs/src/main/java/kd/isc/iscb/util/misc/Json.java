// Stand-in for the host platform's class: JSON text through fastjson.
package kd.isc.iscb.util.misc;

import com.alibaba.fastjson.JSON;

public class Json {
	public static String toString(Object value) {
		return JSON.toJSONString(value);
	}
}
