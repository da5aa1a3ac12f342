/*
 * Copies the rows of every table listed in one copy log from a source database to a target
 * database, one table entry at a time. run claims the whole log by moving it from READY to
 * RUNNING, then claims one READY entry at a time with a conditional update. For each entry it
 * resolves both tables, creating the target table when allowed, builds a WHERE clause, counts
 * rows, and streams them into batched inserts or key-based insert/update. Shared atomic counters
 * hold the current entry's progress for progress reporting. After each entry, the log totals are
 * recomputed from all entry rows.
 */
package kd.isc.dbc.platform.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionFactory;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.DataBatchWriter;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.db.type.UserDefineDbType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;

/**
 * 单表同步数据
 */
public final class TableCopyJob implements Job {

    // VALUE_FIXED 固定值，COMPARE比较符号 ， FILTER_COMPARE 安全格式比较符号 ， LEFT_BRACKET左括弧，RIGHT_BRACKET右括弧，COLUMN某一列名，LINK 条件之间的连接符
    private static final String VALUE_FIXED = "value_fixed";
    /**
     * Keys of one filter item. COMPARE is the key read from the stored JSON, and FILTER_COMPARE is
     * the key parseFilter stores that same comparison under for createFilter and CommonUtil.
     */
    private static final String COMPARE = "compare";
    private static final String FILTER_COMPARE = "filter_compare";
    private static final String LEFT_BRACKET = "left_bracket";
    private static final String COLUMN = "column";
    private static final String RIGHT_BRACKET = "right_bracket";
    private static final String LINK = "link";

    /**
     * Primary key of the copy log; it is also the task id registered with SignalManager and the
     * job's owner id.
     */
    private long id;
    private String title;
    /**
     * Loaded once at the start of run; supplies the database links, batch_size, exe_count,
     * auto_create_table, start_time and tables_log.
     */
    private DynamicObject tableCopyLog;

    /**
     * Entry row being copied, or null when no entry is claimed; the run loop stops once it becomes
     * null.
     */
    private DataRow current;
    /**
     * Progress of the current entry only, reset in doTableCopy; atomic so the progress methods can
     * read them while the copy loop adds to them.
     */
    private AtomicLong totalCount = new AtomicLong();
    private AtomicLong completeCount = new AtomicLong();
    private AtomicLong bytesCount = new AtomicLong();
    /**
     * Set when an entry is successfully claimed; every elapsed-time value written for that entry
     * is measured from it.
     */
    private long startTime; // 当前表开始同步的时间

    public TableCopyJob(long id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getParam() {
        // The log id as text, the only parameter this job carries.
        return String.valueOf(id);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public long getOwnerId() {
        return id;
    }

    @Override
    public JobFactory getFactory() {
        return new TableCopyJobFactory();
    }

    @Override
    public Returns runX() {
        // Entry failures are caught inside executeReadyEntry, so only errors from loading or
        // claiming the log leave run.
        run();
        return Returns.DEFAULT;
    }

    @Override
    public void run() {
        // Must run before setRunning, which reads tables_log, exe_count and start_time from the
        // loaded log.
        loadTableCopyLog();

        // 开始执行...
        if (setRunning()) {
            // Registered before any entry is copied so that checkCancelSignal calls can see a
            // cancel for this log; the finally block unregisters it even if the loop throws.
            SignalManager.registerTask(D.s(id));
            try {
                // executeReadyEntry always reassigns current, either to the next claimed entry or
                // to null, which is what ends this loop.
                current = takeReadyEntry();
                while (current != null) {
                    executeReadyEntry();
                }
            } finally {
                SignalManager.unregisterTask(D.s(id));
            }
        }
    }

    @Override
    public Progress getRealtimeProgress() {
        // Read into a local once so the null check and the later use see the same entry.
        DataRow current = this.current;
        if (current == null) {
            return null;
        }
        long completeCount = this.completeCount.get();
        long totalCount = this.totalCount.get();
        // The total is set only after the count query, so before that, or for an empty source, the
        // bar shows 0 of 1 with just the table name.
        if (totalCount > 0) {
            String description = String.format(ResManager.loadKDString("正在复制：%1$s...%2$s/%3$s", "TableCopyJob_1", "isc-dbc-platform-core"), current.get("ftable_name"), completeCount, totalCount);
            return new Progress(totalCount, completeCount, description);
        }
        String description = String.format(ResManager.loadKDString("正在复制：%s...", "TableCopyJob_2", "isc-dbc-platform-core"), current.get("ftable_name"));
        return new Progress(1, 0, description);
    }
    // 刷新当前同步的表进度

    public String refreshProgress() {
        // When nothing is being copied it returns null and writes nothing to the database.
        Progress p = getRealtimeProgress();
        if (p == null) {
            return null;
        }
        refreshEntryProgress();
        return p.getDescription();
    }

    // 刷新当前同步的表进度
    private void refreshEntryProgress() {
        String sql = "UPDATE t_dbc_tc_log_items SET frow_count=?, fcomplete_count=?,fbytes_count=?,felapsed_time=? WHERE fentryid=?";
        Timestamp now = new Timestamp(System.currentTimeMillis());
        long millis = now.getTime() - startTime;
        // Milliseconds become seconds rounded up to one decimal; for example 12345 ms gives
        // 12.345, which becomes 12.4.
        BigDecimal elapsedTime = BigDecimal.valueOf(millis / 1000.0).setScale(1, RoundingMode.CEILING); // 向上取整
        List<Object> values = D.asList(
                totalCount.get(),
                completeCount.get(),
                bytesCount.get(),
                elapsedTime,
                getEntryId());
        List<Integer> types = D.asList(
                Types.BIGINT,
                Types.BIGINT,
                Types.BIGINT,
                Types.DECIMAL,
                Types.BIGINT);
        Util.executeSQL(sql, values, types);
    }

    // 执行准备中的同步项
    private void executeReadyEntry() {
        // Kept for the finally block, which needs to know whether the entry ended by error or
        // cancel.
        Throwable cause = null;
        try {
            // Checked on both sides of the copy. A cancel that arrives after the copy has written
            // SUCCESS still throws here, and setFailed then overwrites the entry as ABORTED.
            SignalManager.checkCancelSignal();
            doTableCopy();
            SignalManager.checkCancelSignal();
        } catch (Throwable e) {
            // Any Throwable is recorded on the entry instead of escaping, so the loop can go on to
            // the next entry.
            cause = e;
            setFailed(e);
        } finally {
            // 刷新日志进度
            boolean hasMore = updateProgress(tableCopyLog, cause);
            if (Util.isEnd(hasMore, cause instanceof TaskCancelException)) {
                // 所有同步项执行结束后，检查执行结果
                DataRow dataRow = TableCopyTaskUtil.queryExeResult(id);
                // Retries only when the whole log ended FAILED and has run fewer times than
                // allowed; for example, exe_count 1 with retry_count 3 restarts it.
                if ("FAILED".equals(dataRow.get("fstate")) && D.i(dataRow.get("fexe_count")) < D.i(dataRow.get("fretry_count"))) {
                    // 失败并且还有重试机会重启任务,重启后将 current 清空
                    TableCopyTaskUtil.restart(tableCopyLog, false);
                }
                // Clearing current ends the loop in run.
                current = null;
            } else {
                current = takeReadyEntry();
            }
        }
    }

    // 加载数据表同步日志
    private void loadTableCopyLog() {
        tableCopyLog = BusinessDataServiceHelper.loadSingle(id, "dbc_table_copy_log");
    }

    private void doTableCopy() throws SQLException {
        // Reset before anything else so that a failure before the count query records zeros
        // instead of the previous entry's numbers.
        totalCount.set(0);
        completeCount.set(0);
        bytesCount.set(0);

        String tableName = D.s(current.get("ftable_name"));
        String filter = D.s(current.get("ffilter")); // 字段过滤条件
        String defineCondition = D.s(current.get("fdefine_condition"));// 转义字符串
        String link = D.s(current.get("flink")); // 字段过滤和通用条件过滤之间的连接符

        // 源表
        Table srcTable = getSrcTable(tableName);
        // 目标表

        Table tarTable = getTarTable(srcTable);
        // Table resolution may already have created the target table, so cancellation is checked
        // only after it.
        SignalManager.checkCancelSignal();
        // A non-null message means the tables cannot be matched: the entry is marked OMITTED and
        // no rows are read.
        String message = Util.checkCompatibility(srcTable, tarTable);
        if (message != null) {
            setOmitted(message);
        } else {
            doTableCopy(tableCopyLog, srcTable, tarTable, filter, defineCondition, link);
            setSuccess(" ");// 成功后将失败消息置空
        }
    }

    /**
     * 数据从源表复制到目标表
     */
    private void doTableCopy(DynamicObject tableLog, Table srcTable, Table tarTable, String filter, String defineCondition, String link) throws SQLException {
        // The same pair of connections serves both the count and the row stream;
        // try-with-resources closes both afterwards.
        try (JdbcConnectionWrapper src = getSrcConnection(); JdbcConnectionWrapper tar = getTarConnection()) {
            SignalManager.checkCancelSignal();
            // types and values grow in step, one pair per ? placeholder, in the order createFilter
            // emits them; defineCondition is inserted as raw text and adds no parameters.
            List<Integer> types = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            List<Map<String, Object>> filterColl = parseFilter(filter); // 解析过滤条件
            String fieldFilter = createFilter(srcTable, filterColl, types, values); //生成字段取数条件
            String lastFilter = buildFilter(fieldFilter, defineCondition, link);
            String sql;
            if (StringUtil.isEmpty(lastFilter)) {
                sql = "SELECT COUNT(*) AS C FROM " + srcTable.getQuotedName();
            } else {
                sql = "SELECT COUNT(*) AS C FROM " + srcTable.getQuotedName() + " WHERE " + lastFilter;
            }
            // The count uses the same filter and parameters as the later SELECT, so the total
            // matches the rows selected.
            long total = D.l(DbUtil.executeScalar(src, sql, values, types)); // 总行数
            totalCount.set(total);
            completeCount.set(0);
            bytesCount.set(0);
            // An empty source skips the SELECT entirely; the entry is still marked SUCCESS with
            // zero counts.
            if (total > 0) {
                doTableCopy(tableLog, srcTable, tarTable, src, tar, lastFilter, values, types);
            }
        }
    }

    private void doTableCopy(DynamicObject tableLog, Table srcTable, Table tarTable, JdbcConnectionWrapper src, JdbcConnectionWrapper tar, String filter, List<Object> values, List<Integer> types) throws SQLException {
        // Big-query mode is switched on only for the streaming read, and the finally block
        // switches it off even when the copy throws.
        DbType srcDb = src.getJdbcConnectionFactory().getDatabaseType();
        srcDb.setBigQuery(src);
        try {
            innerDoTableCopy(tableLog, srcTable, tarTable, src, tar, filter, values, types);
        } finally {
            srcDb.unsetBigQuery(src);
        }
    }

    /**
     * Table names are lowercased with a fixed locale so lookups ignore case; each call lists the
     * tables again into a new set.
     */
    private synchronized Set<String> getTarTables() {
        try (ConnectionWrapper tarCn = getTarConnection()) {
            JdbcConnectionFactory factory = (JdbcConnectionFactory) tarCn.getFactory();
            List<String> list = factory.getTables(tarCn);
            HashSet<String> tables = new HashSet<>(list.size());
            for (String table : list) {
                tables.add(table.toLowerCase(Locale.ENGLISH));
            }
            return Collections.synchronizedSet(tables);
        }
    }

    private JdbcConnectionWrapper getSrcConnection() {
        // A missing link raises IllegalArgumentException, which executeReadyEntry records as this
        // entry's failure.
        DynamicObject srcDbLink = tableCopyLog.getDynamicObject("src_db").getDynamicObject("dblink");
        if (srcDbLink == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("来源数据库的数据库连接为空，请前往数据库列表修改对应数据库的数据库连接。", "TableCopyJob_src", "isc-dbc-platform-core"));
        }
        return (JdbcConnectionWrapper) ConnectionManager.getConnection(D.l(srcDbLink.getPkValue()));
    }

    private JdbcConnectionWrapper getTarConnection() {
        DynamicObject tarDbLink = tableCopyLog.getDynamicObject("tar_db").getDynamicObject("dblink");
        if (tarDbLink == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("目标数据库的数据库连接为空，请前往数据库列表修改对应数据库的数据库连接。", "TableCopyJob_tar", "isc-dbc-platform-core"));
        }
        return (JdbcConnectionWrapper) ConnectionManager.getConnection(D.l(tarDbLink.getPkValue()));
    }

    private Table getSrcTable(String tableName) {
        // This connection is used only for reading metadata and is closed right away.
        try (JdbcConnectionWrapper src = getSrcConnection()) {
            return src.getTable(tableName);
        }
    }

    private Table getTarTable(Table srcTable) {
        // Both sides are lowercased, so a source table named Orders matches an existing target
        // table named orders.
        String tableName = srcTable.getName().toLowerCase(Locale.ENGLISH);
        Set<String> tables = getTarTables();
        if (tables.contains(tableName)) {
            return getTarTable0(srcTable);
        }

        // 自动建表
        if (D.x(tableCopyLog.get("auto_create_table"))) {
            return createTarTable(srcTable);
        }
        return null;
    }

    private Table getTarTable0(Table srcTable) {
        try (JdbcConnectionWrapper tar = getTarConnection()) {
            DbType dbType = tar.getJdbcConnectionFactory().getDatabaseType();
            // The source name is qualified using the target database's dialect before the lookup.
            return tar.getTable(dbType.qualifyTableName(srcTable.getName()));
        }
    }

    private Table createTarTable(Table srcTable) {
        try (JdbcConnectionWrapper tar = getTarConnection()) {
            DbType dbType = tar.getJdbcConnectionFactory().getDatabaseType();
            // A user-defined database type cannot generate DDL, so the entry fails here.
            if (dbType instanceof UserDefineDbType) {
                throw new UnsupportedOperationException(ResManager.loadKDString("自定义数据库类型不支持创建表。", "UserDefineDbType_Not_creattable", "isc-dbc-platform-core"));
            }
            // The CREATE statement is derived from the source table's structure for the target
            // database type.
            String sql = TableUtil.createTableSQL(srcTable, dbType);
            DbUtil.executeUpdate(tar, sql);
            getTarTables().add(srcTable.getName().toLowerCase());

            // The table is read back after creation so the target's own metadata is used for the
            // writes.
            return tar.getTable(dbType.qualifyTableName(srcTable.getName()));
        }
    }

    /**
     * 数据表复制，全量或增量
     */
    @SuppressWarnings("unchecked")
    private void innerDoTableCopy(DynamicObject tableLog, Table srcTable, Table tarTable, JdbcConnectionWrapper src, JdbcConnectionWrapper tar, String filter, List<Object> values, List<Integer> types) {

        // 目标表为空时直接插入，否则按主键插入或更新
        boolean tarIsEmpty = Util.isEmpty(tar, tarTable);
        // Whether the target is empty is checked once before reading, so every batch of this entry
        // uses the same write mode; the SELECT lists all source fields and appends the same filter
        // the count used.
        String sql;
        if (StringUtil.isEmpty(filter)) {
            sql = Util.generateSelectSQL(srcTable, Util.getFields(srcTable));
        } else {
            sql = Util.generateSelectSQL(srcTable, Util.getFields(srcTable)) + " where " + filter;
        }

        ObjectReader<DataRow> reader = DbUtil.executeQuery(src, sql, values, types);
        try {
            // batch_size comes from the log; a negative value makes the ArrayList constructor
            // below throw.
            int batchSize = D.i(tableLog.get("batch_size"));

            List<DataRow> batch = new ArrayList<>(batchSize);

            // Approximate size of the pending batch, as measured by DbUtil.calcBytes for each row.
            int batchBytes = 0;
            DataRow row = reader.read();
            while (row != null) {
                SignalManager.checkCancelSignal();
                batch.add(row);
                batchBytes += DbUtil.calcBytes(row);
                // Flushes on whichever limit is reached first. With batch_size 500 and 30,000-byte
                // rows, 333 rows total 9,990,000 bytes and 334 rows total 10,020,000, so the batch
                // is written at 334 rows.
                if (batchIsFull(batchSize, batchBytes, batch)) {
                    copyBatch(batch, tar, tarTable, srcTable, batchBytes, tarIsEmpty);
                    batchBytes = 0;
                    // A fresh list is started rather than reusing the one just handed to the
                    // writer.
                    batch = new ArrayList<>(batchSize);
                }
                row = reader.read();
            }
            // Writes the final partial batch; an empty one is ignored by copyBatch.
            copyBatch(batch, tar, tarTable, srcTable, batchBytes, tarIsEmpty);
        } finally {
            // The reader is closed even when a cancel or a write error leaves the loop early.
            reader.close();
        }
    }

    private boolean batchIsFull(int batchSize, int batchBytes, List<DataRow> batch) {
        // With batch_size 0, the size test is already true after the first add, so every row is
        // written on its own.
        return batch.size() >= batchSize || batchBytes >= 10 * 1000 * 1000;
    }

    private void copyBatch(List<DataRow> batch, JdbcConnectionWrapper tar, Table tarTable, Table srcTable, long batchBytes, boolean tarIsEmpty) {
        // An empty batch changes neither the target nor the counters.
        if (!batch.isEmpty()) {
            SignalManager.checkCancelSignal();
            Util.replaceZeroChar(batch);
            int batchSize = batch.size();

            if (tarIsEmpty) {
                DataBatchWriter.batchInsert(tar, tarTable, batch);
            } else {
                batchSave(tar, batch, srcTable, tarTable);
            }

            // Counters advance only after the write returns, so completeCount counts rows actually
            // written.
            completeCount.addAndGet(batchSize);
            bytesCount.addAndGet(batchBytes);
        }
    }

    /**
     * 根据主键区分需要更新和需要插入的数据，然后分别批量插入、更新
     */
    private void batchSave(JdbcConnectionWrapper tar, List<DataRow> batch, Table srcTable, Table tarTable) {
        // srcMapping is passed to filterForUpdate before its values are taken as the insert list,
        // so these calls must stay in this order.
        Map<String, DataRow> srcMapping = Util.groupByPrimaryKeys(batch, tarTable);

        // 需要update目标表的源row
        List<DataRow> forUpdate = Util.filterForUpdate(batch, tar, tarTable, srcMapping, srcTable);
        // 需要insert目标表的源row
        List<DataRow> forInsert = new ArrayList<>(srcMapping.values());

        DataBatchWriter.batchInsert(tar, tarTable, forInsert);
        // Updates set every non-key source column and match rows on the target table's primary
        // keys.
        DataBatchWriter.batchUpdate(tar, tarTable, forUpdate, collectFieldsForUpdate(srcTable), tarTable.getPrimaryKeys(), tarTable.getPrimaryKey());
    }

    private String[] collectFieldsForUpdate(Table srcTable) {
        // Key columns are left out because they identify the rows being updated rather than being
        // changed.
        List<String> fields = new ArrayList<>(srcTable.getFieldCount());
        for (int i = 0; i < srcTable.getFieldCount(); i++) {
            Column field = srcTable.getField(i);
            if (!field.isPrimaryKey())
                fields.add(field.getName());
        }
        return fields.toArray(new String[fields.size()]);
    }

    private long getEntryId() {
        // Valid only while current holds a claimed entry.
        return D.l(current.get("fentryid"));
    }

    /**
     * 找到准备中的子项 找到第一个准备中的同步项，原子锁
     */
    private DataRow takeReadyEntry() {

        // Another worker may claim the same entry between the find and the update, so a failed
        // claim just looks again; the loop ends when no READY entry is left.
        while (true) {
            DataRow entry = findFirstReadyEntry();
            if (entry == null) {// 已经没有准备中的同步项
                return null;
            }
            // The log's exe_count is stamped onto the entry as it is claimed.
            if (setEntriesRunning(D.l(entry.get("fentryid")), D.i(tableCopyLog.get("exe_count")))) {
                startTime = System.currentTimeMillis(); // 记录原子锁成功时间
                return entry;
            }

            // 原子锁失败，继续找
        }
    }

    private boolean setEntriesRunning(long entryId, int exeCount) {
        // The fstate='READY' condition makes the claim atomic: if another worker got there first,
        // zero rows are updated. The claim also clears the remark and counters left by an earlier
        // attempt.
        String sql = "UPDATE t_dbc_tc_log_items SET fstate='RUNNING', ftable_remark=' ', ftable_remark_tag=null, frow_count = 0,"
                + "fcomplete_count = 0,fbytes_count = 0, ftable_start_time = ?, ftable_end_time = null,"
                + "fexe_count =? "
                + " WHERE fentryid=? AND fstate = 'READY'";
        Timestamp now = new Timestamp(System.currentTimeMillis());
        List<Object> values = D.asList(
                now,
                exeCount,
                entryId);
        List<Integer> types = D.asList(Types.TIMESTAMP, Types.INTEGER, Types.BIGINT);
        Connection cn = TX.getConnection("ISCB", false);
        try {
            return DbUtil.executeUpdate(cn, sql, values, types) > 0;
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * 找到第一个准备中的同步项
     */
    private DataRow findFirstReadyEntry() {
        // There is no ORDER BY, so which READY entry of this log comes back first is up to the
        // database.
        String sql = "SELECT TOP 1 fentryid,ftable_name,ffilter,fdefine_condition,flink FROM t_dbc_tc_log_items WHERE fid=? AND fstate = 'READY'";
        List<Object> values = D.asList(id);
        List<Integer> types = D.asList(Types.BIGINT);

        Connection cn = TX.getConnection("ISCB", true);
        try {
            return DbUtil.executeRow(cn, sql, values, types);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * 执行当前表发生错误时
     */
    private void setFailed(Throwable err) {
        // The counters as they stand at failure time are saved, so partial progress stays visible.
        String sql = "UPDATE t_dbc_tc_log_items SET fstate=?, ftable_remark=?, ftable_remark_tag=?,ftable_end_time=?,"
                + "frow_count=?, fcomplete_count=?,fbytes_count=?,felapsed_time=? WHERE fentryid=?";
        // The short remark is the cascaded message cut to 80 characters; the full text of the
        // error goes into the remark tag.
        String remark = StringUtil.trim(StringUtil.getCascadeMessage(err), 80);
        String remark_tag = StringUtil.toString(err);
        // A cancellation is recorded as ABORTED; any other error is recorded as FAILED.
        String state = (err instanceof TaskCancelException) ? "ABORTED" : "FAILED";
        Timestamp now = new Timestamp(System.currentTimeMillis());
        long millis = now.getTime() - startTime;
        BigDecimal elapsedTime = BigDecimal.valueOf(millis / 1000.0).setScale(1, RoundingMode.CEILING); // 向上取整
        List<Object> values = D.asList(
                state,
                remark,
                remark_tag,
                now,
                totalCount.get(),
                completeCount.get(),
                bytesCount.get(),
                elapsedTime,
                getEntryId());
        List<Integer> types = D.asList(
                Types.VARCHAR,
                Types.VARCHAR,
                Types.VARCHAR,
                Types.TIMESTAMP,
                Types.BIGINT,
                Types.BIGINT,
                Types.BIGINT,
                Types.DECIMAL,
                Types.BIGINT);

        Util.executeSQL(sql, values, types);
    }

    private void setOmitted(String message) {
        // An omitted entry has its row counts zeroed and gets the incompatibility message as its
        // remark.
        String sql = "UPDATE t_dbc_tc_log_items SET fstate='OMITTED', ftable_remark=?,ftable_end_time=?,"
                + "frow_count= 0, fcomplete_count= 0 "
                + " WHERE fentryid=?";
        Timestamp now = new Timestamp(System.currentTimeMillis());
        List<Object> values = D.asList(message, now, getEntryId());
        List<Integer> types = D.asList(
                Types.VARCHAR,
                Types.TIMESTAMP,
                Types.BIGINT);

        Util.executeSQL(sql, values, types);
    }

    private void setSuccess(String remark) {
        // Callers pass a single space as the remark, which clears a failure message left by an
        // earlier attempt.
        String sql = "UPDATE t_dbc_tc_log_items SET fstate='SUCCESS', frow_count=?, fcomplete_count=?, fbytes_count=?,ftable_end_time=?,felapsed_time=?,ftable_remark=? "
                + " WHERE fentryid=?";
        Timestamp now = new Timestamp(System.currentTimeMillis());
        long millis = now.getTime() - startTime;
        BigDecimal elapsedTime = BigDecimal.valueOf(millis / 1000.0).setScale(1, RoundingMode.CEILING); // 向上取整
        List<Object> values = D.asList(
                totalCount.get(),
                completeCount.get(),
                bytesCount.get(),
                now,
                elapsedTime,
                remark,
                getEntryId());
        List<Integer> types = D.asList(
                Types.BIGINT,
                Types.BIGINT,
                Types.BIGINT,
                Types.TIMESTAMP,
                Types.DECIMAL,
                Types.VARCHAR,
                Types.BIGINT);

        Util.executeSQL(sql, values, types);
    }

    /**
     * 更新到单表日志中
     */
    private boolean updateProgress(DynamicObject tableLog, Throwable cause) {
        long id = tableLog.getLong("id");
        Map<String, Long> progress = queryEntryStates(id);

        Timestamp now = new Timestamp(System.currentTimeMillis());

        // A state with no entries has no key, because the query groups only the states that exist.
        int successCount = D.i(progress.remove("SUCCESS"));
        int omittedCount = D.i(progress.remove("OMITTED"));
        int failedCount = D.i(progress.remove("FAILED"));
        long totalBytes = D.l(progress.remove("TOTAL_BYTES"));
        // Elapsed time arrives as tenths of a second; entries of 12.4 s and 3.1 s give 124 + 31 =
        // 155 tenths, which becomes 15.5 s.
        BigDecimal elapsedTime = BigDecimal.valueOf(D.l(progress.remove("ELAPSED_TIME")) / 10.0).setScale(1, RoundingMode.CEILING); // 向上取整，将累计的0.1秒数折算成秒
        int abortedCount = D.i(progress.get("ABORTED"));
        int readyCount = D.i(progress.get("READY"));
        int runningCount = D.i(progress.get("RUNNING"));

        String state = calcState(failedCount, abortedCount, readyCount, runningCount, cause);
        // The end time is written only once the log leaves RUNNING; while it runs, the field is
        // set to null.
        Timestamp endTime = "RUNNING".equals(state) ? null : now;
        String sql = "UPDATE t_dbc_table_copy_log SET fsuccess_count=?,fomitted_count=?,ffailed_count=?, fstate=?,fend_time=?,ftotal_elapsed_time=?,ftotal_bytes_count=? WHERE fid=?";
        List<Object> values = D.asList(
                successCount,
                omittedCount,
                failedCount,
                state,
                endTime,
                elapsedTime,
                totalBytes,
                id);
        List<Integer> types = D.asList(
                Types.INTEGER,
                Types.INTEGER,
                Types.INTEGER,
                Types.VARCHAR,
                Types.TIMESTAMP,
                Types.DECIMAL,
                Types.BIGINT,
                Types.BIGINT);

        Util.executeSQL(sql, values, types);
        // The caller uses this to decide whether to claim another entry.
        return readyCount > 0;
    }

    private String calcState(int failedCount, int abortedCount, int readyCount, int runningCount, Throwable cause) {
        // Precedence is RUNNING, then READY unless cancelled, then ABORTED, then FAILED. For
        // example, a cancel with 3 READY entries and 0 RUNNING yields ABORTED, because setFailed
        // has already marked the cancelled entry ABORTED.
        if (runningCount > 0) {
            return "RUNNING";
        }
        // READY 状态进行中
        if (readyCount > 0 && !(cause instanceof TaskCancelException)) {
            return "RUNNING";
        }
        if (abortedCount > 0) {
            return "ABORTED";
        }
        if (failedCount > 0) {
            return "FAILED";
        }
        return "SUCCESS";
    }

    /**
     * 按状态统计同步子项的条数，并累计字节数和耗时
     */
    private Map<String, Long> queryEntryStates(long id) {
        // One row per state; bytes and elapsed time are summed across all of the log's entries,
        // whatever their state.
        String sql = "SELECT fstate, count(*) as fcount, sum(fbytes_count) as fbytes ,sum(felapsed_time) as felapsed FROM t_dbc_tc_log_items WHERE fid=? GROUP BY fstate";
        List<Object> values = D.asList(id);
        List<Integer> types = D.asList(Types.BIGINT);
        Connection cn = TX.getConnection("ISCB", true);
        try {
            long totalBytes = 0;
            long elapsed_time = 0;
            Map<String, Long> progress = new HashMap<>(8);
            for (DataRow row : DbUtil.executeList(cn, sql, values, types)) {
                progress.put(D.s(row.get("fstate")), D.l(row.get("fcount")));
                totalBytes += D.l(row.get("fbytes"));
                // Seconds with one decimal are scaled by 10 so they add up as whole tenths; 12.4 s
                // becomes 124.
                elapsed_time += D.l(D.d(row.get("felapsed")) * 10.0);
            }
            progress.put("TOTAL_BYTES", totalBytes);
            progress.put("ELAPSED_TIME", elapsed_time);
            return progress;
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * 判断是否是READY状态，是返回true
     */
    private boolean setRunning() {
        Connection cn = null;
        try {
            Timestamp now = new Timestamp(System.currentTimeMillis());
            // The table count is the number of entries in the log's tables_log collection.
            int table_count = tableCopyLog.getDynamicObjectCollection("tables_log").size();
            // On a repeated execution, the first start time is kept so the log covers every
            // attempt.
            if (D.i(tableCopyLog.get("exe_count")) > 0) {
                now = new Timestamp(D.l(tableCopyLog.get("start_time")));
            }
            // Only a log still in READY is switched; if no row matches, run copies nothing.
            String sql = "UPDATE t_dbc_table_copy_log SET fstart_time=?,ftable_count=?,fstate=? WHERE fid=? and fstate=?";
            List<Object> values = D.asList(
                    now,
                    table_count,
                    "RUNNING",
                    this.id,
                    "READY");
            List<Integer> types = D.asList(
                    Types.TIMESTAMP,
                    Types.INTEGER,
                    Types.VARCHAR,
                    Types.BIGINT,
                    Types.VARCHAR);
            // 对数据库表进行加锁
            cn = TX.getConnection("ISCB", false);
            return DbUtil.executeUpdate(cn, sql, values, types) == 1;
        } finally {
            DbUtil.close(cn, true);
        }

    }

    private String createFilter(Table srcTable, List<Map<String, Object>> filter_collection, List<Integer> types, List<Object> values) {
        // Builds SQL text with ? placeholders, appending each bound value and its type in the same
        // order.
        StringBuilder filter = new StringBuilder();
        for (int i = 0; i < filter_collection.size(); i++) {
            Map<String, Object> obj = filter_collection.get(i);
            // Only '(' characters are kept from the bracket text; for example, "( (x" becomes
            // "((".
            filter.append(brackets(obj.get(LEFT_BRACKET), '('));
            Object value = obj.get(VALUE_FIXED);
            Column field = getFilterField(srcTable, obj);
            filter.append(field.getBinding());
            // A List becomes an IN list, a string starting with "[" is parsed as a JSON array
            // first, and any other value becomes a single comparison built by CommonUtil.
            if (value instanceof List) {
                handleListTypeParam(filter, values, field, (List<?>) value, types, D.s(obj.get(FILTER_COMPARE)));
            } else if (isArray(value)) {
                List<?> list = JSON.parseObject(value.toString(), List.class);
                handleListTypeParam(filter, values, field, list, types, D.s(obj.get(FILTER_COMPARE)));
            } else {
                handleBaseTypeParam(filter, values, obj, field, value, types);
            }
            filter.append(brackets(obj.get(RIGHT_BRACKET), ')'));
            // Item i's link joins it to item i+1, so the last item's link is ignored; any value
            // other than "OR", including null, gives AND.
            if (i < filter_collection.size() - 1) {
                filter.append("OR".equals(obj.get(LINK)) ? " OR " : " AND ");
            }
        }
        return filter.toString().trim();
    }

    /**
     * value_fixed有可能是脚本，执行脚本返回值
     */
    private Object calScript(String value) {
        // A value wrapped in <% and %> is evaluated once here, so the count and the SELECT bind
        // the same constant; for example, "<%x%>" compiles "x".
        if (value != null && value.startsWith("<%") && value.endsWith("%>")) {
            Script expr = Script.compileSimpleScript(value.substring(2, value.length() - 2));
            return expr.eval();
        } else {
            return value;
        }
    }

    /**
     * 转成字符串，空值返回空串
     */
    private String trim(Object value) {
        // Makes sure bracket and link handling never work on null.
        String s = D.s(value);
        if (s == null) {
            return "";
        } else {
            return s;
        }
    }

    /**
     * 取出括弧，只保留指定的括弧字符
     */
    private String brackets(Object value, char symbol) {
        String s = trim(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == symbol) {
                sb.append(symbol);
            }
        }
        return sb.toString();
    }

    /**
     * 处理普通非数组条件
     */
    private void handleBaseTypeParam(StringBuilder filter, List<Object> values, Map<?, ?> obj, Column field, Object value, List<Integer> types) {
        CommonUtil.filterCompareHandle(filter, values, obj, field, value, types);
    }

    /**
     * 处理in或者not in情况
     */
    private void handleListTypeParam(StringBuilder filter, List<Object> values, Column field, List<?> list, List<Integer> types, String filter_compare) {
        // Anything other than "not in" (in any case), including null, gives IN; the list [1,2,3]
        // gives "in (?,?,?)" plus three values converted by the column.
        String com = "not in".equalsIgnoreCase(filter_compare) ? "not in" : "in";

        filter.append(com);
        filter.append(" (");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                filter.append(',');
            }
            filter.append('?');
            types.add(field.getSqlType());
            values.add(field.toSqlParam(list.get(i)));
        }
        filter.append(')');
    }

    /**
     * 判断是否是数组
     */
    private boolean isArray(Object value) {
        // Only a String whose very first character is "[" counts; one with leading spaces does
        // not.
        return value instanceof String && value.toString().startsWith("[");
    }

    /**
     * 获取过滤条件对应的字段
     */
    private Column getFilterField(Schema table, Map<?, ?> filter_item) {
        // The column entry is cast to String, so a non-string value there throws
        // ClassCastException.
        String filter_field = (String) filter_item.get(COLUMN);
        return table.getField(filter_field);
    }

    private List<Map<String, Object>> parseFilter(String filter) {
        if (StringUtil.isEmpty(filter)) {
            // An empty filter gives no items, and createFilter then returns an empty string.
            return new ArrayList<>(0);
        }
        JSONArray jsonArray = JSON.parseArray(filter);
        List<Map<String, Object>> list = new ArrayList<>(jsonArray.size());
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject json = jsonArray.getJSONObject(i);
            // Copies only the six known keys; COMPARE from the JSON is stored under
            // FILTER_COMPARE.
            Map<String, Object> map = new HashMap<>(7);
            map.put(LEFT_BRACKET, json.get(LEFT_BRACKET));
            map.put(COLUMN, json.get(COLUMN));
            map.put(FILTER_COMPARE, json.get(COMPARE)); // 用户界面输入的比较符
            map.put(VALUE_FIXED, calScript(json.getString(VALUE_FIXED))); // 如果是脚本，此时处理成常量
            map.put(RIGHT_BRACKET, json.get(RIGHT_BRACKET));
            map.put(LINK, json.get(LINK));
            list.add(map);
        }
        return list;

    }

    /**
     * Returns null when both parts are empty, so the count query runs without a WHERE clause.
     */
    private String buildFilter(String filter, String defineCondition, String link) {
        if (StringUtil.isEmpty(filter)) {
            if (StringUtil.isEmpty(defineCondition)) {
                return null;
            }
            return defineCondition;
        }

        if (StringUtil.isEmpty(defineCondition)) {
            return filter;
        }
        // For filter "a = ?", condition "b > 1" and link "or ", the result is "(a = ?) OR (b >
        // 1)"; any link other than OR gives AND.
        String linkOp = "OR".equalsIgnoreCase(trim(link).trim()) ? "OR" : "AND";
        return "(" + filter + ") " + linkOp + " (" + defineCondition + ")";
    }

}
