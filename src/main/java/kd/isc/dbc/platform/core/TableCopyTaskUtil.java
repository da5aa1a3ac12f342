/*
 * Static helpers for the lifecycle of table-copy executions. Scheduling goes through
 * createTimerJob: it disables the old timer, derives a cron from the "schedule" field or the
 * interval, computes the next fire time and submits a TableCopyCronJob if that time is before
 * expiry. Execution goes through create: it refuses while a recently updated RUNNING log exists,
 * otherwise saves a log head through the ORM and its item rows through a JDBC batch, then
 * increments the definition's trigger counter. Restart resets the head and the FAILED items to
 * READY, increments exe_count and submits a TableCopyJob, either immediately or after a retry
 * delay.
 */
package kd.isc.dbc.platform.core;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.dc.DataCopyTaskUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.startjob.CronJobUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.feature.tool.date.TimeSpan;

import org.quartz.CronExpression;

public class TableCopyTaskUtil {
    private static final int INTERVAL = 5;
    /**
     * Supplies the small random jitter added to retry delays in getRetryInterval.
     */
    private static final SecureRandom RND = new SecureRandom();
    private static final Log LOGGER = LogFactory.getLog(TableCopyTaskUtil.class);

    /**
     * 创建定时作业
     * 
     * @param tableCopy 表复制数据源
     */
    public static void createTimerJob(DynamicObject tableCopy) {
        // The existing timer is disabled before a new one is submitted, so re-enabling a
        // definition does not leave two timers running; disabling only applies when trigger_type
        // is "auto".
        disableTimerJob(tableCopy);
        createScheduleJobByIsc(tableCopy);
    }

    /**
     * 按定时表达式或执行间隔提交定时作业
     * 
     * @param tableCopy
     */
    private static void createScheduleJobByIsc(DynamicObject tableCopy) {
        String cron = tableCopy.getString("schedule");
        // An empty schedule falls back to a cron built from "interval" and the start time; a
        // non-empty one is passed to DataCopyTaskUtil.checkCron before use.
        if (StringUtil.isEmpty(cron)) {
            cron = buildCronByInterval(tableCopy);
        } else {
            DataCopyTaskUtil.checkCron(cron);
        }
        enable("dbc_table_copy", cron, D.t(tableCopy.get("validated_time")),
            D.t(tableCopy.get("expired_time")), tableCopy.getLong("id"), tableCopy.getString("name"),
            RequestContext.get().getCurrUserId());

    }

    public static void disableTimerJob(DynamicObject tableCopy) {
        if ("auto".equals(tableCopy.get("trigger_type"))) {
            CronJobUtil.disable(tableCopy.getLong("id"));
        }
    }

    private static void enable(String type, String cron, Timestamp start, Timestamp expire, long id, String title,
        long creator) {
        Timestamp nextTm = getNextTimestamp(cron, start);
        long expireTime = getExpireTime(expire);
        // Nothing is submitted when the next fire time is not before expiry; the job is created
        // with count 1 and carries expireTime with it.
        if (nextTm.getTime() < expireTime && "dbc_table_copy".equals(type)) {
            Job job = new TableCopyCronJob(cron, 1, id, title, expireTime);
            JobEngine.submitX(job, nextTm, creator);
        }
    }

    /**
     * 到期时间
     */
    private static long getExpireTime(Timestamp expire) {
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, so 11 is December and the default expiry is 31 December
        // 9999, keeping the current time of day; a null expire means effectively no expiry.
        calendar.set(9999, 11, 31);
        return expire != null ? expire.getTime() : calendar.getTime().getTime();
    }

    /**
     * 获得下一次的执行时间
     * 
     * @param cron
     * @param start
     */
    private static Timestamp getNextTimestamp(String cron, Timestamp start) {
        CronExpression cronEx = null;
        try {
            cronEx = new CronExpression(cron);
        } catch (ParseException e) {
            // 表达式在调用前已生成或校验
        }
        assert cronEx != null;
        // The base is the later of now and the start time, and getNextValidTimeAfter returns a
        // time strictly after it. A start in the past therefore fires at the next cron match after
        // now, and a future start fires at the first match after that start.
        long time = start != null ? Math.max(System.currentTimeMillis(), start.getTime()) : System.currentTimeMillis();
        Date date = new Date(time);
        Date after = cronEx.getNextValidTimeAfter(date);
        return D.t(after.getTime());
    }

    /**
     * 生成定时表达式
     * 
     * @param tableCopy
     */
    private static String buildCronByInterval(DynamicObject tableCopy) {
        // The cast assumes validated_time holds a Timestamp; when it is null, getStartTime
        // substitutes one.
        long startTime = ((Timestamp)getStartTime(tableCopy)).getTime();
        TimeSpan timeSpan = DataCopyTaskUtil.getTimeSpan(startTime);
        String interval = D.s(tableCopy.get("interval"));
        return DataCopyTaskUtil.buildCron(interval, timeSpan);
    }

    /***
     * 获得开始执行时间
     * 
     * @param tableCopy
     * @return 开始执行时间，未设置时为一天前
     */
    private static Object getStartTime(DynamicObject tableCopy) {
        Object start = tableCopy.get("validated_time");
        if (start == null) {
            // 24*60*60*1000 = 86,400,000 ms, one day, which still fits in an int.
            start = new Timestamp(System.currentTimeMillis() - 24 * 60 * 60 * 1000);
        }
        return start;
    }

    public static DynamicObject create(DynamicObject tableCopy) {
        // A null return tells the caller, such as TableCopyCronJob, that nothing was created and
        // nothing should run.
        if (findRunningTableCopyLog(tableCopy) != null) {
            LOGGER.info("tableCopy is running. number=" + tableCopy.get("number"));
            return null;
        }
        DynamicObject tableLog = createTableCopyLog(tableCopy);
        // The counter update runs on a connection from __getAloneConnection, separate from the one
        // used to save the log.
        refreshTableCopyInfo(tableCopy);
        String message = "execution is created. number=" + tableLog.get("number") + ", id=" + tableLog.getPkValue()
            + ", tableCopy=" + tableCopy.get("number");
        LOGGER.info(message);
        return tableLog;
    }

    public static void refreshTableCopyInfo(DynamicObject tableCopy) {
        String sql = "UPDATE t_dbc_table_copy SET ftrigged_time=?, ftrigged_count = ftrigged_count+1 WHERE fid=?";
        Connection cn = TX.__getAloneConnection("ISCB", false, "t_dbc_table_copy");
        try {
            DbUtil.executeUpdate(cn, sql,
                Arrays.asList(new Timestamp(System.currentTimeMillis()), tableCopy.getLong("id")),
                Arrays.asList(Types.TIMESTAMP, Types.BIGINT));
        } finally {
            DbUtil.close(cn, true);
        }
    }

    private static DynamicObject findRunningTableCopyLog(DynamicObject tableCopy) {
        // A RUNNING log whose modifytime is older than 30,000 ms counts as stale. It does not
        // block a new execution, and TableCopyCronJob later marks it ABORTED.
        Timestamp deadline = new Timestamp(System.currentTimeMillis() - 30_000L); // 30秒内有更新才视为运行中
        QFilter filter = new QFilter("table_copy", "=", tableCopy.getPkValue())
            .and(new QFilter("state", "=", "RUNNING"))
            .and(new QFilter("modifytime", ">", deadline));
        return BusinessDataServiceHelper.loadSingle("dbc_table_copy_log", "id", new QFilter[] {filter});
    }

    private static DynamicObject createTableCopyLog(DynamicObject tableCopy) {
        DynamicObject tableLog = createHead(tableCopy);
        // The head is saved first; its primary key becomes fid for every item row.
        createEntrites(tableCopy, D.l(tableLog.getPkValue()));
        return tableLog;
    }

    private static DynamicObject createHead(DynamicObject tableCopy) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("dbc_table_copy_log");
        long id = IDService.get().genLongId();
        String number = DataCopyTask.generateExecutionNumber(tableCopy);
        log.set("id", id);
        log.set("number", number);
        log.set("state", "READY");
        log.set("host", NetUtil.getServerId());
        log.set("success_count", 0);
        log.set("failed_count", 0);
        log.set("omitted_count", 0);
        log.set("total_bytes_count", 0);
        log.set("table_count", 0);
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("start_time", new Timestamp(System.currentTimeMillis()));
        log.set("end_time", null);
        log.set("modifytime", null);
        log.set("src_db", tableCopy.getDynamicObject("src_db").getPkValue());
        log.set("tar_db", tableCopy.getDynamicObject("tar_db").getPkValue());
        log.set("table_copy", tableCopy.getPkValue());
        log.set("batch_size", tableCopy.getInt("batch_size"));
        // A missing retry_count defaults to 3. A count of 0 stores an empty interval, and
        // otherwise a missing interval defaults to "1,8,27", read later as minutes.
        int retryCount =
            tableCopy.get("retry_count") == null ? 3 : D.i(tableCopy.get("retry_count"));
        log.set("retry_count", retryCount);
        log.set("exe_count", 0);
        if (retryCount == 0) {
            log.set("retry_interval", "");
        } else {
            String retryInterval = D.s(tableCopy.get("retry_interval")) == null ? "1,8,27"
                : D.s(tableCopy.get("retry_interval"));
            log.set("retry_interval", retryInterval);
        }
        log.set("auto_create_table", tableCopy.getString("auto_create_table"));
        SaveServiceHelper.save(new DynamicObject[] {log});
        return log;
    }

    private static void createEntrites(DynamicObject tableCopy, long tableLogId) {
        List<List<Object>> batch = getTables(tableCopy, tableLogId);
        saveTableEntites(batch);
    }

    private static List<List<Object>> getTables(DynamicObject tableCopy, long tableLogId) {
        DynamicObjectCollection entites = tableCopy.getDynamicObjectCollection("tables");
        List<List<Object>> batch = new ArrayList<List<Object>>();
        for (DynamicObject entity : entites) {
            DynamicObject schema = (DynamicObject)entity.get("schema");
            // Each row follows the INSERT placeholder order, and fseq is 1-based in definition
            // order: the first table gets 1, the second gets 2.
            batch
                .add(D.asList(tableLogId, IDService.get().genLongId(), batch.size() + 1,
                    schema.get("table_name"), entity.get("filter"), entity.get("define_condition"), entity.get("link")));
        }
        return batch;
    }

    private static void saveTableEntites(List<List<Object>> batch) {
        // With no tables, no connection is opened and the log has no item rows.
        if (!batch.isEmpty()) {
            Connection cn = TX.__getConnection("ISCB", false);
            try {
                String sql =
                    "INSERT INTO t_dbc_tc_log_items(fid,fentryid,fseq,ftable_name,ffilter,fdefine_condition,flink,frow_count,fstate,ftable_remark,fexe_count)VALUES(?,?,?,?,?,?,?,0,'READY',' ',0)";
                List<Integer> types = D.asList(Types.BIGINT, Types.BIGINT, Types.INTEGER, Types.VARCHAR,
                    Types.VARCHAR, Types.VARCHAR, Types.VARCHAR);
                DbUtil.executeBatch(cn, sql, batch, types);
            } finally {
                DbUtil.close(cn, true);
            }
        }
    }

    /**
     * 查询执行结果
     * 
     * @param tableCopyId
     */
    public static DataRow queryExeResult(long tableCopyId) {
        // The filter is the log table's own fid, so the argument must be a log id; the row holds
        // that log's state, retry_count and exe_count.
        String sql = "SELECT TOP 1 fstate, fretry_count, fexe_count FROM t_dbc_table_copy_log WHERE fid = ?";
        List<Object> values = D.asList(tableCopyId);
        List<Integer> types = D.asList(Types.BIGINT);
        Connection cn = TX.__getConnection("ISCB", true);
        try {
            return DbUtil.executeRow(cn, sql, values, types);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * 重新执行
     * 
     * @param tableCopyLog
     */
    public static long restart(DynamicObject tableCopyLog, boolean isService) {
        // Head and items are reset in the database before the job is submitted, so the job finds
        // them in state READY.
        updateHead(tableCopyLog);
        updateEntries(tableCopyLog);
        if (isService) {
            return JobEngine.submit(new TableCopyJob(D.l(tableCopyLog.getPkValue()), "DBC_S：" + tableCopyLog.getString("number")));
        } else {
            // getRetryInterval reads exe_count from the in-memory object, which updateHead does
            // not change, so it sees the value before the increment. For example, "1,8,27" with
            // exe_count 1 gives 8 minutes, 480,000 ms plus -15 to 14 ms. The 30,000 ms floor
            // applies when an entry is 0.
            long offset = Math.max(getRetryInterval(tableCopyLog), 30000L);
            Timestamp scheduleTime = new Timestamp(System.currentTimeMillis() + offset);
            return JobEngine.submit(new TableCopyJob(D.l(tableCopyLog.getPkValue()), "DBC：" + tableCopyLog.getString("number")),
                scheduleTime);
        }
    }

    /**
     * 获得失败重试的间隔时间
     * 
     * @param tableCopyLog
     */
    private static long getRetryInterval(DynamicObject tableCopyLog) {
        // Entries may be separated by ASCII or full-width commas and semicolons.
        String[] retryIntervals = D.s(tableCopyLog.get("retry_interval")).split(";|,|；|，");
        int length = retryIntervals.length;
        int count = Math.max(0, D.i(tableCopyLog.get("exe_count")));
        // Counts past the end reuse the last entry: with "1,8,27", exe_count 5 gives 27 minutes.
        if (count >= length) {
            return D.l(retryIntervals[length - 1]) * 60L * 1000L + RND.nextInt(30) - 15L;
        }
        return D.l(retryIntervals[count]) * 60L * 1000L + RND.nextInt(30) - 15L;
    }

    private static void updateHead(DynamicObject tableCopyLog) {
        String sql =
            "UPDATE t_dbc_table_copy_log SET fsuccess_count=?,fomitted_count=?,ffailed_count=?,fstate=?,fend_time=?,ftotal_elapsed_time=?,ftotal_bytes_count=?,fhost=?,fmodifierid=?,fmodifytime=?,fexe_count=?,fremark=?, fremark_tag=? WHERE fid=?";
        // exe_count is incremented by one from the loaded value, fremark is set to a single space
        // and fremark_tag is cleared.
        List<Object> values = D.asList(0, 0, 0, "READY", null, 0, 0,
            NetUtil.getServerId(), RequestContext.get().getCurrUserId(), new Timestamp(System.currentTimeMillis()),
            D.i(tableCopyLog.get("exe_count")) + 1, ' ', null, D.l(tableCopyLog.getPkValue()));
        List<Integer> types = D.asList(Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.VARCHAR,
            Types.TIMESTAMP, Types.DECIMAL, Types.BIGINT, Types.VARCHAR, Types.BIGINT, Types.TIMESTAMP, Types.INTEGER,
            Types.VARCHAR, Types.VARCHAR, Types.BIGINT);
        Util.executeSQL(sql, values, types);
    }

    private static void updateEntries(DynamicObject tableCopyLog) {
        String sql =
            "UPDATE t_dbc_tc_log_items set frow_count=?,fstate=?,ftable_start_time=?,ftable_end_time=?,felapsed_time=?,fcomplete_count=?,fbytes_count=?  WHERE fid =? and fstate=?";
        List<Object> values = Arrays.asList(
            0, "READY", null, null, 0, 0, 0, D.l(tableCopyLog.getPkValue()), "FAILED");
        List<Integer> types =
            D.asList(Types.BIGINT, Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP, Types.DECIMAL,
                Types.BIGINT, Types.BIGINT, Types.BIGINT, Types.VARCHAR);
        Util.executeSQL(sql, values, types);
    }

}
