/*
 * Tests the timed side of table copy. Each test writes the trigger columns of a fixture's task
 * straight into the ISCB database and schedules the task through TableCopyTaskUtil. It then reads
 * the engine's t_isc_job_inst rows and the task and log tables to see what was scheduled, fired
 * and written. The last test covers the form guard that cancels an operation while a job exists,
 * and the include/exclude table patterns.
 */
package kd.isc.dbc.platform.core;

import static kd.isc.dbc.platform.core.Fixture.await;
import static kd.isc.dbc.platform.core.Fixture.id;
import static kd.isc.dbc.platform.core.Fixture.query;
import static kd.isc.dbc.platform.core.Fixture.sql;
import static kd.isc.dbc.platform.core.Fixture.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.data.fsm.FSM;

class TableCopyCronJobTest {

    @Test
    void theCronJobFiresThroughTheEngineUntilItExpires() {
        Fixture f = new Fixture(0, "0");
        for (String url : new String[] {f.src, f.tar}) {
            sql(url, "CREATE TABLE a (id INT PRIMARY KEY)");
        }
        sql(f.src, "INSERT INTO a VALUES (7)");
        f.table("a", null, null, null);
        // A log left RUNNING with one RUNNING item, as from a run that never ended. The assertions
        // below expect the timer run to mark both ABORTED.
        long leftover = id();
        sql(null, "INSERT INTO t_dbc_table_copy_log (fid, fstate, ftable_copy) VALUES (?, 'RUNNING', ?)", leftover, f.taskId);
        sql(null, "INSERT INTO t_dbc_tc_log_items (fid, fentryid, fstate) VALUES (?, ?, 'RUNNING')", leftover, id());
        // Fires every second and expires 3.5 s from now, so the timer job should run a few times
        // and then reach DONE.
        sql(null, "UPDATE t_dbc_table_copy SET ftrigger_type = 'auto', fschedule = '* * * * * ?', fexpired_time = ? WHERE fid = ?",
            new Timestamp(System.currentTimeMillis() + 3500), f.taskId);
        TableCopyTaskUtil.createTimerJob(f.task());
        // The timer job is owned by the task id, not by a log id as a single run's job is.
        await(() -> "DONE".equals(value(null, "SELECT fstate FROM t_isc_job_inst WHERE fjob_owner = ?", f.taskId)));

        assertEquals(TableCopyCronJobFactory.class.getName(), value(null, "SELECT ffactory FROM t_isc_job_inst WHERE fjob_owner = ?", f.taskId));
        int fired = (Integer) value(null, "SELECT ftrigged_count FROM t_dbc_table_copy WHERE fid = ?", f.taskId);
        // At least two firings fit in the 3.5 s window.
        assertTrue(fired >= 2, "fired " + fired);
        assertEquals(List.of(List.of("ABORTED", "ABORTED")), query(null, "SELECT l.fstate, i.fstate FROM t_dbc_table_copy_log l "
            + "JOIN t_dbc_tc_log_items i ON i.fid = l.fid WHERE l.fid = ?", leftover));
        // Each firing left exactly one SUCCESS log, so the count of SUCCESS logs equals
        // ftrigged_count.
        assertEquals((long) fired, value(null, "SELECT COUNT(*) FROM t_dbc_table_copy_log WHERE ftable_copy = ? AND fstate = 'SUCCESS'", f.taskId));
        assertEquals(7, value(f.tar, "SELECT id FROM a"));
    }

    @Test
    void anIntervalGivesTheCronAndAnInvalidCronIsRefused() {
        Fixture f = new Fixture(0, "0");
        // With a 5m interval validated at 08:07:09, the expected cron keeps second 9 and starts
        // the minutes at 7 mod 5 = 2, stepping by 5. Runs then fall at :02, :07, :12 … past each
        // hour, which the minute check below confirms.
        sql(null, "UPDATE t_dbc_table_copy SET ftrigger_type = 'auto', finterval = '5m', fvalidated_time = ? WHERE fid = ?",
            Timestamp.valueOf("2026-01-01 08:07:09"), f.taskId);
        TableCopyTaskUtil.createTimerJob(f.task());
        List<Object> job = query(null, "SELECT fparam, fschedule_time FROM t_isc_job_inst WHERE fjob_owner = ? AND fstate = 'WAITING'", f.taskId).get(0);
        assertEquals("9 2/5 * * * ?", JSON.parseObject((String) job.get(0)).getString("schedule"));
        assertEquals(2, ((Timestamp) job.get(1)).toLocalDateTime().getMinute() % 5);

        // finterval is still '5m' here, yet the call is refused, so a set fschedule is used in
        // place of the interval.
        sql(null, "UPDATE t_dbc_table_copy SET fschedule = 'not a cron' WHERE fid = ?", f.taskId);
        assertThrows(IscBizException.class, () -> TableCopyTaskUtil.createTimerJob(f.task()));
        // With no schedule, an interval of 0m gives no usable cron and is refused too.
        sql(null, "UPDATE t_dbc_table_copy SET fschedule = NULL, finterval = '0m' WHERE fid = ?", f.taskId);
        assertThrows(IscBizException.class, () -> TableCopyTaskUtil.createTimerJob(f.task()));
    }

    @Test
    void aDisabledTimerJobFiresNoMore() {
        Fixture f = new Fixture(0, "0");
        // fvalidated_time is 2 s ahead and the job fires every second, so without the disable
        // below it would fire within the 3 s sleep.
        sql(null, "UPDATE t_dbc_table_copy SET ftrigger_type = 'auto', fschedule = '* * * * * ?', fvalidated_time = ? WHERE fid = ?",
            new Timestamp(System.currentTimeMillis() + 2000), f.taskId);
        TableCopyTaskUtil.createTimerJob(f.task());
        // Creating the timer twice leaves one WAITING instance, as the count below shows.
        TableCopyTaskUtil.createTimerJob(f.task());
        String waiting = "SELECT COUNT(*) FROM t_isc_job_inst WHERE fjob_owner = ? AND fstate = 'WAITING'";
        assertEquals(1L, value(null, waiting, f.taskId));

        TableCopyTaskUtil.disableTimerJob(f.task());
        assertEquals(0L, value(null, waiting, f.taskId));
        // Waits past fvalidated_time, so a timer that was still scheduled would have fired by now.
        Fixture.sleep(3000);
        assertEquals(0, value(null, "SELECT ftrigged_count FROM t_dbc_table_copy WHERE fid = ?", f.taskId));
    }

    @Test
    void theFormGuardCancelsWhileAJobExistsAndTablePatternsFilter() {
        long owner = id();
        // Scheduled an hour ahead, so the job stays WAITING for the whole test and counts as
        // existing for its owner.
        JobEngine.submit(new TableCopyJob(owner, "guard"), new Timestamp(System.currentTimeMillis() + 3_600_000L));
        List<String> shown = new ArrayList<>();
        AbstractFormPlugin form = new AbstractFormPlugin() {
            @Override
            public IFormView getView() {
                // IFormView has one method, so a method reference can serve as the view; it
                // records each message shown.
                return shown::add;
            }
        };
        BeforeDoOperationEventArgs busy = new BeforeDoOperationEventArgs();
        // The function maps the form to the owner that has a job. The operation is cancelled and
        // exactly one message is shown.
        Util.checkExistsJobs(form, name -> owner, busy);
        assertTrue(busy.isCancel());
        assertEquals(1, shown.size());
        BeforeDoOperationEventArgs free = new BeforeDoOperationEventArgs();
        // A new id owns no job, so nothing is cancelled and no further message appears.
        Util.checkExistsJobs(form, name -> id(), free);
        assertFalse(free.isCancel());
        assertEquals(1, shown.size());

        // Patterns are comma-separated and matched case-insensitively against the whole name. So
        // T_A1 matches t_a.*, but t_bc does not match t_b.
        FSM inclusive = Util.parseTablePatterns("t_a.*, t_b");
        FSM exclusive = Util.parseTablePatterns("t_a_tmp");
        assertTrue(Util.isRequired("T_A1", inclusive, exclusive));
        assertTrue(Util.isRequired("t_b", inclusive, exclusive));
        assertFalse(Util.isRequired("t_a_tmp", inclusive, exclusive));
        assertFalse(Util.isRequired("t_bc", inclusive, exclusive));
        // A null inclusive set lets every table through, and parsing null patterns gives an
        // exclusion that rejects nothing.
        assertTrue(Util.isRequired("t_bc", null, Util.parseTablePatterns(null)));
    }
}
