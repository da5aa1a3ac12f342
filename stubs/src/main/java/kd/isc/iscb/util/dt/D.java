// Stand-in for the host platform's class: lenient conversions of loosely typed values.
package kd.isc.iscb.util.dt;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class D {
	/** Trimmed text, null for null or blank. */
	public static String s(Object value) {
		if (value == null) {
			return null;
		}
		String s = value.toString().trim();
		return s.isEmpty() ? null : s;
	}

	public static long l(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		String s = s(value);
		return s == null ? 0L : new BigDecimal(s).longValue();
	}

	public static int i(Object value) {
		return (int) l(value);
	}

	public static double d(Object value) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		String s = s(value);
		return s == null ? 0D : Double.parseDouble(s);
	}

	public static Timestamp t(Object value) {
		if (value == null || value instanceof Timestamp) {
			return (Timestamp) value;
		}
		if (value instanceof Date || value instanceof Number) {
			return new Timestamp(l(value));
		}
		String s = s(value);
		return s == null ? null : Timestamp.valueOf(s);
	}

	/** True for true, '1', "true" and non-zero numbers. */
	public static boolean x(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		}
		String s = s(value);
		return "1".equals(s) || "true".equalsIgnoreCase(s);
	}

	@SafeVarargs
	public static <T> List<T> asList(T... values) {
		return new ArrayList<T>(Arrays.asList(values));
	}
}
