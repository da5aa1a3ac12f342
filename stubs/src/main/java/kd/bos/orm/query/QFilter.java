// Stand-in for the host platform's class: conditions of an ORM query, joined with AND.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.servicehelper.BusinessDataServiceHelper;

public class QFilter {
	private static final List<String> OPERATORS = Arrays.asList("=", "<>", ">", ">=", "<", "<=");
	private final List<String> conditions = new ArrayList<String>();
	private final List<Object> values = new ArrayList<Object>();

	public QFilter(String field, String op, Object value) {
		if (!OPERATORS.contains(op)) {
			throw new IllegalArgumentException("unsupported operator: " + op);
		}
		conditions.add(BusinessDataServiceHelper.column(field) + ' ' + op + " ?");
		values.add(value);
	}

	public QFilter and(QFilter other) {
		conditions.addAll(other.conditions);
		values.addAll(other.values);
		return this;
	}

	/** The conditions as SQL; their values are added to the list. */
	public String toSql(List<Object> params) {
		params.addAll(values);
		return String.join(" AND ", conditions);
	}
}
