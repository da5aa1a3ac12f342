// Stand-in for the host platform's class: one safe comparison of a filter.
package kd.isc.iscb.platform.core.util;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class CommonUtil {
	private static final List<String> OPERATORS = Arrays.asList("=", "<>", "!=", ">", ">=", "<", "<=", "like", "not like");

	/** Appends the operator of obj's "filter_compare" and a parameter for the value. */
	public static void filterCompareHandle(StringBuilder filter, List<Object> values, Map<?, ?> obj, Column field,
			Object value, List<Integer> types) {
		String op = D.s(obj.get("filter_compare"));
		op = op == null ? null : op.toLowerCase(Locale.ENGLISH).replaceAll("\\s+", " ");
		if ("is null".equals(op) || "is not null".equals(op)) {
			filter.append(' ').append(op);
			return;
		}
		if (!OPERATORS.contains(op)) {
			throw new IscBizException("unsupported compare operator: " + op);
		}
		filter.append(' ').append(op).append(" ?");
		values.add(field.toSqlParam(value));
		types.add(field.getSqlType());
	}
}
