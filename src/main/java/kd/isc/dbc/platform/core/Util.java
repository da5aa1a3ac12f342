/*
 * Helpers for copying rows from a source table into a target table with the same primary keys.
 * checkCompatibility checks the table structure before a copy, and parseTablePatterns builds the
 * include and exclude filters that isRequired applies to table names. For each batch,
 * groupByPrimaryKeys keys the source rows by primary key. filterForUpdate then fetches the
 * matching target rows in chunks and returns the source rows whose values differ. Entries it
 * removes from the map are consumed, so the map keeps only keys that were not found in the target.
 */
package kd.isc.dbc.platform.core;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.db.type.UserDefineDbType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.i.Hex;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.data.fsm.FSM;
import kd.isc.iscb.util.script.feature.op.compare.Equals;

class Util {

	/**
	 * Returns null when the tables are compatible, otherwise the localized message for the first
	 * failed check. The checks run in this order: target exists, both tables have primary keys,
	 * same key count, same key names, and every source field exists in the target. Missing fields
	 * are listed comma-separated, e.g. "a,b". Extra target fields are not reported.
	 */
	static String checkCompatibility(Table srcTable, Table tarTable) {
		if (tarTable == null) {
			return ResManager.loadKDString("目标数据表不存在", "Util_0", "isc-dbc-platform-core");
		}

		if (srcTable.getPrimaryKeys().isEmpty()) {
			return ResManager.loadKDString("数据表没有主键字段", "Util_1", "isc-dbc-platform-core");
		}

		if (tarTable.getPrimaryKeys().isEmpty()) {
			return ResManager.loadKDString("目标库中数据表没有主键字段", "Util_2", "isc-dbc-platform-core");
		}

		Set<String> srcPks = new HashSet<String>(7);
		Set<String> tarPks = new HashSet<String>(7);
		for (Column c : srcTable.getPrimaryKeys()) {
			srcPks.add(c.getName());
		}
		for (Column c : tarTable.getPrimaryKeys()) {
			tarPks.add(c.getName());
		}

		// Checking the sizes first means that an empty difference after removeAll proves the two
		// name sets are equal, not just that one contains the other.
		if (srcPks.size() != tarPks.size()) {
			return ResManager.loadKDString("目标库中数据表的主键字段个数不一致", "Util_3", "isc-dbc-platform-core");
		}

		tarPks.removeAll(srcPks);
		if (!tarPks.isEmpty()) {
			return ResManager.loadKDString("目标库中数据表的主键字段名称不一致", "Util_4", "isc-dbc-platform-core");
		}

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < srcTable.getFieldCount(); i++) {
			String field = srcTable.getField(i).getName();
			if (!tarTable.hasField(field)) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(field);
			}
		}
		return (sb.length() == 0) ? null
				: String.format(ResManager.loadKDString("目标库中数据表缺少字段 %s", "Util_7", "isc-dbc-platform-core"), sb);
	}

	/**
	 * A null input gives null, which isRequired treats as no filter. Entries for which D.s gives
	 * null are skipped. Each entry is lowercased and anchored, so "T_A.*,t_b" adds ^t_a.*$ and
	 * ^t_b$, and only whole table names can match.
	 */
	static FSM parseTablePatterns(String patterns) {
		if (patterns == null) {
			return null;
		}

		FSM fsm = new FSM();
		for (String s : patterns.split(",")) {
			String p = D.s(s);
			if (p != null) {

				fsm.add('^' + p.toLowerCase(Locale.ENGLISH) + '$');
			}
		}
		return fsm;
	}

	/**
	 * The connection is closed in the finally block, so it is released even when the update
	 * throws.
	 */
	static void executeSQL(String sql, List<Object> values, List<Integer> types) {
		Connection cn = TX.getConnection("ISCB", false);
		try {
			DbUtil.executeUpdate(cn, sql, values, types);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * The table name must be non-null. It is lowercased to match the lowercased patterns. A table
	 * is kept only if it matches the inclusive filter (when given) and does not match the
	 * exclusive one (when given), so exclusion wins over inclusion.
	 */
	static boolean isRequired(String table, FSM inclusive_tab_patterns, FSM exclusive_tab_patterns) {
		table = table.toLowerCase(Locale.ENGLISH);

		if (inclusive_tab_patterns != null && !inclusive_tab_patterns.matches(table)) {
			return false;
		}

		if (exclusive_tab_patterns != null && exclusive_tab_patterns.matches(table)) {
			return false;
		}

		return true;
	}

	/**
	 * 过滤出到目标表中需要更新的数据
	 */
	static List<DataRow> filterForUpdate(List<DataRow> batch, JdbcConnectionWrapper tar, Table tarTable,
			Map<String, DataRow> srcMapping, Table srcTable) {
		// srcMapping must come from groupByPrimaryKeys with the same tarTable so the keys line up.
		// Removing each matched key means every source row is compared at most once.
		List<DataRow> forUpdate = new ArrayList<DataRow>(batch.size());
		List<DataRow> list = queryTarBatchData(tar, tarTable, batch, srcTable);
		for (DataRow tarRow : list) {
			String key = generateGroupKey(tarTable, tarRow);
			DataRow srcRow = srcMapping.remove(key);
			if (srcRow != null && !equals(srcRow, tarRow)) {
				forUpdate.add(srcRow);
			}
		}
		return forUpdate;
	}

	/**
	 * 按主键查询目标表中相同主键的记录
	 */
	private static List<DataRow> queryTarBatchData(JdbcConnectionWrapper tar, Table tarTable, List<DataRow> batch,
			Table srcTable) {
		List<DataRow> tarList = new ArrayList<DataRow>(batch.size());

		// Rows per query are chosen so the bound parameters stay within 1024. With 3 key columns,
		// step is 341 (1023 parameters), and a 1000-row batch runs three queries: 0-341, 341-682
		// and 682-1000.
		int limit = 1024;
		int step = limit / tarTable.getPrimaryKeys().size();

		for (int i = 0; i < batch.size(); i += step) {
			List<Integer> types = new ArrayList<Integer>(limit);
			List<Object> values = new ArrayList<Object>(limit);

			int from = i;
			int to = Math.min(batch.size(), i + step);
			// types and values are filled in the same order as the placeholders in the generated
			// SQL.
			String sql = generateTarSelectSQL(tarTable, batch.subList(from, to), types, values, srcTable);

			List<DataRow> result = DbUtil.executeList(tar, sql, values, types);
			tarList.addAll(result);
		}

		return tarList;
	}

	/**
	 * 生成表完整字段名列表的SELECT语句，字段顺序与表中的列顺序一致
	 */
	static String generateSelectSQL(Table table, String[] fields) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");
		for (int i = 0; i < table.getFieldCount(); i++) {
			if (i > 0) {
				sql.append(',');
			}
			sql.append(table.getField(i).getBinding());
		}
		sql.append(" FROM ").append(table.getQuotedName());
		return sql.toString();
	}

	/**
	 * Produces one key predicate per row, joined by OR. Because SQL binds AND tighter than OR, the
	 * unparenthesized form "id=? AND ver=? OR id=? AND ver=?" groups correctly for keys id and ver
	 * over two rows, with 4 parameters. Each value is narrowed to the column type and unwrapped
	 * before binding.
	 */
	private static String generateTarSelectSQL(Table tarTable, List<DataRow> batch, List<Integer> types,
			List<Object> values, Table srcTable) {
		List<String> wheres = new ArrayList<String>(batch.size());
		String select = generateSelectSQL(tarTable, getFields(srcTable));
		for (DataRow row : batch) {
			StringBuilder where = new StringBuilder();
			for (Column c : tarTable.getPrimaryKeys()) {
				if (where.length() > 0) {
					where.append(" AND ");
				}
				where.append(c.getBinding()).append("=?");
				types.add(c.getSqlType());
				values.add(c.unwrap(c.narrow(row.get(c.getName()))));
			}
			wheres.add(where.toString());
		}

		return select + " WHERE " + StringUtil.join(wheres, " OR ");
	}

	static String[] getFields(Table srcTable) {
		int fieldCount = srcTable.getFieldCount();
		String[] fields = new String[fieldCount];
		for (int i = 0; i < fieldCount; i++) {
			fields[i] = srcTable.getField(i).getName();
		}
		return fields;
	}

	/**
	 * If two rows share a key, the later row replaces the earlier one.
	 */
	static Map<String, DataRow> groupByPrimaryKeys(List<DataRow> batch, Table tarTable) {
		Map<String, DataRow> srcMapping = new HashMap<String, DataRow>(batch.size());
		for (DataRow row : batch) {
			String key = generateGroupKey(tarTable, row);
			srcMapping.put(key, row);
		}
		return srcMapping;
	}

	/**
	 * 生成按主键进行分组的 Key
	 */
	private static String generateGroupKey(Table table, DataRow row) {
		// Appends each key value followed by a comma, in the table's key order, e.g. id=5,
		// code="A" gives "5,A,". A byte[] is hex-encoded so arrays compare by content. A null
		// value and an empty string yield the same key.
		StringBuilder key = new StringBuilder();
		for (Column c : table.getPrimaryKeys()) {
			Object value = row.get(c.getName());
			if (value == null) {
				key.append("");
			} else if (value instanceof byte[]) {
				key.append(Hex.encode((byte[]) value));
			} else {
				key.append(value);
			}
			key.append(',');
		}
		return key.toString();
	}

	/**
	 * 比较源表记录与目标表记录是否相同
	 */
	private static boolean equals(DataRow srcRow, DataRow tarRow) {
		// Walks the source fields and looks each one up by name in the target row. The source
		// value is narrowed to the target column's type before comparing, so type differences
		// between the two databases do not count as changes. Fields present only in the target are
		// ignored.
		for (int i = 0; i < srcRow.getFieldCount(); i++) {
			int tarIndex = tarRow.getFieldIndex(srcRow.getKey(i));
			Object tar = tarRow.getValue(tarIndex);
			Object src = tarRow.getField(tarIndex).narrow(srcRow.getValue(i));
			if (!Equals.equals(src, tar)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 检查是否已经有执行中的任务
	 */
	static void checkExistsJobs(AbstractFormPlugin form, IDataModel model, BeforeDoOperationEventArgs args) {
		// The model must hold a non-null "id", because it is unboxed to long. The operation is
		// cancelled while any job owned by that id exists.
		long id = (long) model.getValue("id");
		if (JobEngine.existsJobWithOwnerId(id)) {
			form.getView().showMessage(ResManager.loadKDString("上次提交的任务尚未结束，请定期刷新页面了解执行进度。", "Util_6", "isc-dbc-platform-core"));
			args.setCancel(true);
		}
	}

	static boolean isEnd(boolean hasMore, boolean isAborted) {
		if (!hasMore) {
			// 已经读取结束
			return true;
		}

		if (isAborted) {
			// 主动中止
			return true;
		}

		return false;
	}

	/**
	 * 测试是不是空表
	 */
	static boolean isEmpty(JdbcConnectionWrapper cn, Table table) {
		// For user-defined database types no test runs, and the table is treated as non-empty.
		// Otherwise the type's empty-table SQL is run, and a null scalar result means the table is
		// empty.
		DbType type = cn.getJdbcConnectionFactory().getDatabaseType();
		if (type instanceof UserDefineDbType) {
			return false;
		}

		String sql = type.emtpyTableTestSQL(table);

		return DbUtil.executeScalar(cn, sql) == null;
	}

	/**
	 * 替换0字符
	 */
	static void replaceZeroChar(List<DataRow> batch) {
		// Rows are modified in place. Only String values are checked.
		for (DataRow row : batch) {
			for (int i = 0, size = row.size(); i < size; i++) {
				Object value = row.getValue(i);
				if (value instanceof String) {
					String s = StringUtil.replaceZeroChar((String) value);
					// 原样返回说明没有0字符，不需要替换
					if (s != value) {
						row.setValue(i, s);
					}
				}
			}
		}
	}
}
