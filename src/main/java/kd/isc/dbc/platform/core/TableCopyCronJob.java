/*
 * Runs one scheduled firing of a table-copy definition. It takes a distributed lock and asks
 * TableCopyTaskUtil.create for a new execution log. When a log comes back, it first marks any
 * leftover RUNNING log for the same definition, and that log's RUNNING item rows, as ABORTED. It
 * then runs a TableCopyJob on the new log. If the lock is busy, or create reports a recent running
 * execution, the firing does nothing.
 */
package kd.isc.dbc.platform.core;

import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.job.AbstractCronJob;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.startjob.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class TableCopyCronJob extends AbstractCronJob implements Const {

    public static final JobFactory FACTORY = new TableCopyCronJobFactory();

    private long id;
    private String title;

    public TableCopyCronJob(String schedule, long count, long id, String title, long expireTime) {
        super(schedule, count, expireTime);
        this.id = id;
        this.title = title;
    }

    @Override
    public String getParam() {
        // Records the same five values the constructor takes, so the capacity of 5 matches the
        // entry count.
        Map<String, Object> param = new HashMap<String, Object>(5);
        param.put("id", id);
        param.put("schedule", getSchedule());
        param.put("title", title);
        param.put("count", getCount());
        param.put("expireTime", getExpireTime());
        return Json.toString(param);
    }

    @Override
    public void run() {
        DynamicObject tableCopy = BusinessDataServiceHelper.loadSingleFromCache(id, "dbc_table_copy");
        // Null means either the lock was held elsewhere or create found a RUNNING log updated
        // within the last 30 seconds.
        DynamicObject tableCopyLog = createByLock(RequestContext.get(), tableCopy);
        if (tableCopyLog != null) {
            //中断遗留任务
            updateStateInterruptedJob();
            //新增任务
            new TableCopyJob(D.l(tableCopyLog.getPkValue()), title).runX();
        }
    }

    /**
     * 中断遗留任务
     */
    private void updateStateInterruptedJob() {
        // The log just created is in state READY, so this RUNNING filter cannot match it and only
        // finds an older execution.
        QFilter filter = new QFilter("table_copy", "=", id).and(new QFilter("state", "=", "RUNNING"));
        DynamicObject tableCopyLog = BusinessDataServiceHelper.loadSingle("dbc_table_copy_log", "id,state", new QFilter[] {filter});
        if (tableCopyLog != null) {
            updateEntryStateInterruptedJob(D.l(tableCopyLog.getPkValue()));
            tableCopyLog.set("state", "ABORTED");
            SaveServiceHelper.update(new DynamicObject[] {tableCopyLog});
        }
    }

    private void updateEntryStateInterruptedJob(long tableCopyLogId) {
        // Only item rows still RUNNING are changed; rows that already finished keep their state.
        String sql = "UPDATE t_dbc_tc_log_items SET fstate=? WHERE fid=? and fstate=?";
        List<Object> values = D.asList("ABORTED", tableCopyLogId, "RUNNING");
        List<Integer> types = D.asList(Types.VARCHAR, Types.BIGINT, Types.VARCHAR);
        Util.executeSQL(sql, values, types);
    }

    private DynamicObject createByLock(RequestContext ctx, DynamicObject tableCopy) {
        DynamicObject tableLog = null;
        // The key is scoped by account and definition id, for example account A with definition
        // 123 gives ".../table_copy/A/123", so only firings of the same definition in the same
        // account contend.
        String key = "/isc/dbc/table_copy/" + ctx.getAccountId() + '/' + tableCopy.getPkValue();
        // tryLock does not wait, and the lock is released by the try-with-resources as soon as the
        // log has been created.
        try (DLock lock = DLock.create(key).fastMode()) {
            if (lock.tryLock()) {
                tableLog = TableCopyTaskUtil.create(tableCopy);
            }
        }
        return tableLog;
    }

    @Override
    public long getOwnerId() {
        return id;
    }

    @Override
    public String getTitle() {
        // The stored title is prefixed with an asterisk, so "Nightly" is shown as "*Nightly".
        return '*' + title;
    }

    @Override
    public JobFactory getFactory() {
        return FACTORY;
    }

}
