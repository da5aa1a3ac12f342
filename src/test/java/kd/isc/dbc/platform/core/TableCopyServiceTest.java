/*
 * Drives IscTableCopyService end to end on fixture tasks. A start copies every table of the task,
 * and queryLog gives one map per table with state, counts and remark. restart runs the failed
 * table of a FAILED log again once the target is fixed. The last test checks which calls are
 * refused, by exception or by a false result.
 */
package kd.isc.dbc.platform.core;

import static kd.isc.dbc.platform.core.Fixture.await;
import static kd.isc.dbc.platform.core.Fixture.id;
import static kd.isc.dbc.platform.core.Fixture.query;
import static kd.isc.dbc.platform.core.Fixture.sql;
import static kd.isc.dbc.platform.core.Fixture.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.isc.dbc.platform.core.service.IscTableCopyServiceImpl;
import kd.isc.dbc.service.IscTableCopyService;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.except.IscBizException;

class TableCopyServiceTest {
    private final IscTableCopyService service = new IscTableCopyServiceImpl();

    @Test
    void startCopiesEveryTableAndQueryLogReportsEach() {
        Fixture f = new Fixture(0, "0");
        for (String url : new String[] {f.src, f.tar}) {
            sql(url, "CREATE TABLE a (id INT PRIMARY KEY, name VARCHAR(20))");
            // Table b has a composite key, so the copy has to match rows on both k1 and k2.
            sql(url, "CREATE TABLE b (k1 INT, k2 VARCHAR(5), v DECIMAL(10, 2), PRIMARY KEY (k1, k2))");
        }
        sql(f.src, "INSERT INTO a VALUES (1, 'x'), (2, 'y'), (3, 'z')");
        sql(f.src, "INSERT INTO b VALUES (1, 'p', 1.5), (1, 'q', 2.5)");
        long logId = f.table("a", null, null, null).table("b", null, null, null).start();

        List<Map<String, Object>> log = service.queryLog(logId);
        assertEquals(2, log.size());
        for (Map<String, Object> item : log) {
            assertEquals("SUCCESS", item.get("state"));
            // Table a has 3 rows and b has 2, and each count of written rows equals the count of
            // rows read.
            assertEquals("a".equals(item.get("table")) ? 3L : 2L, item.get("rowCount"));
            assertEquals(item.get("rowCount"), item.get("completeCount"));
        }
        for (String table : new String[] {"a", "b"}) {
            // Ordering by the first two columns makes the comparison stable for the composite key
            // of b.
            String select = "SELECT * FROM " + table + " ORDER BY 1, 2";
            assertEquals(query(f.src, select), query(f.tar, select));
        }
        assertEquals(List.of("SUCCESS", 2, 0), query(null,
            "SELECT fstate, fsuccess_count, ffailed_count FROM t_dbc_table_copy_log WHERE fid = ?", logId).get(0));
    }

    @Test
    void restartRunsTheFailedTablesOfAFailedLogAgain() {
        Fixture f = new Fixture(0, "0");
        sql(f.src, "CREATE TABLE a (id INT PRIMARY KEY, name VARCHAR(20))");
        // Row 2 cannot fit the target. With no retries the run ends FAILED and the item's remark
        // holds the error.
        sql(f.src, "INSERT INTO a VALUES (1, 'short'), (2, 'much too long')");
        sql(f.tar, "CREATE TABLE a (id INT PRIMARY KEY, name VARCHAR(5))");
        long logId = f.table("a", null, null, null).start();
        assertEquals("FAILED", value(null, "SELECT fstate FROM t_dbc_table_copy_log WHERE fid = ?", logId));
        Map<String, Object> item = service.queryLog(logId).get(0);
        assertEquals("FAILED", item.get("state"));
        assertNotNull(item.get("tableRemark"));

        // Widening the column lets the rerun write both rows.
        sql(f.tar, "ALTER TABLE a ALTER COLUMN name VARCHAR(20)");
        assertTrue(service.restart(logId));
        await(() -> !JobEngine.existsJobWithOwnerId(logId));
        item = service.queryLog(logId).get(0);
        assertEquals("SUCCESS", item.get("state"));
        assertEquals(2L, item.get("completeCount"));
        assertEquals(List.of("SUCCESS", 1), query(null, "SELECT fstate, fexe_count FROM t_dbc_table_copy_log WHERE fid = ?", logId).get(0));
        assertEquals(2L, value(f.tar, "SELECT COUNT(*) FROM a"));
    }

    @Test
    void unknownDisabledOrNotFailedRunsAreRefused() {
        IscBizException e = assertThrows(IscBizException.class, () -> service.start("NO_SUCH_TASK"));
        // The message names the unknown task number.
        assertTrue(e.getMessage().contains("NO_SUCH_TASK"), e.getMessage());

        Fixture f = new Fixture(0, "0");
        // Setting fenable to '0' disables the task.
        sql(null, "UPDATE t_dbc_table_copy SET fenable = '0' WHERE fid = ?", f.taskId);
        e = assertThrows(IscBizException.class, () -> service.start(f.number));
        assertTrue(e.getMessage().startsWith("请先启用"), e.getMessage());

        long logId = id();
        // A log that ended in SUCCESS cannot be restarted.
        sql(null, "INSERT INTO t_dbc_table_copy_log (fid, fstate) VALUES (?, 'SUCCESS')", logId);
        e = assertThrows(IscBizException.class, () -> service.restart(logId));
        assertTrue(e.getMessage().contains("完成"), e.getMessage());
        // Id 0 has no log, since IDService ids are the current milliseconds times 1000 or more.
        // Such an id gives false rather than an exception.
        assertFalse(service.restart(0));
    }
}
