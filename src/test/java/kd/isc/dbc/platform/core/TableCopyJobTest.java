/*
 * Runs real copies between the fixture's H2 databases and checks the target rows and the log items
 * the job writes. The cases are upsert by primary key, row filters, missing or incompatible
 * targets, retry scheduling, progress during a run, and cancellation. The nested Slow and Cancel
 * classes are H2 triggers: Slow hooks the target's inserts to slow them, and Cancel hooks log item
 * updates to interrupt the job thread at a chosen moment. Each test starts the task and waits
 * until its job is gone, so no run spills into the next test.
 */
package kd.isc.dbc.platform.core;

import static kd.isc.dbc.platform.core.Fixture.await;
import static kd.isc.dbc.platform.core.Fixture.query;
import static kd.isc.dbc.platform.core.Fixture.sql;
import static kd.isc.dbc.platform.core.Fixture.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.h2.api.Trigger;
import org.junit.jupiter.api.Test;

import kd.isc.dbc.platform.core.service.IscTableCopyServiceImpl;
import kd.isc.iscb.platform.core.job.JobEngine;

class TableCopyJobTest {

    @Test
    void rowsWithNewKeysAreInsertedAndChangedRowsUpdated() {
        Fixture f = new Fixture(0, "0");
        sql(f.src, "CREATE TABLE a (id INT PRIMARY KEY, name VARCHAR(20), amount DECIMAL(10, 2))");
        // The target has an extra column note with a default, and amount has scale 3 instead of 2.
        // Columns the source lacks keep their values.
        sql(f.tar, "CREATE TABLE a (id INT PRIMARY KEY, name VARCHAR(20), amount DECIMAL(10, 3), note VARCHAR(9) DEFAULT 'kept')");
        sql(f.src, "INSERT INTO a VALUES (1, 'same', 1.50), (2, 'new name', 2), (3, 'added', 3)");
        // Row 1 is equal, row 2 differs and is updated, row 3 is inserted, and row 4 exists only
        // in the target and is left alone.
        sql(f.tar, "INSERT INTO a (id, name, amount) VALUES (1, 'same', 1.5), (2, 'old name', 2), (4, 'other', 4)");
        f.table("a", null, null, null).start();
        assertEquals(List.of(List.of(1, "same", "kept"), List.of(2, "new name", "kept"), List.of(3, "added", "kept"),
            List.of(4, "other", "kept")), query(f.tar, "SELECT id, name, note FROM a ORDER BY id"));
        // The inserted amount 3 takes the target's scale, 3.000.
        assertEquals(new BigDecimal("3.000"), value(f.tar, "SELECT amount FROM a WHERE id = 3"));
    }

    @Test
    void onlyRowsMatchingTheFiltersAndConditionAreCopied() {
        Fixture f = new Fixture(0, "0");
        for (String table : new String[] {"a", "b", "c", "d"}) {
            sql(f.src, "CREATE TABLE " + table + " (id INT PRIMARY KEY, city VARCHAR(10), n INT)");
            sql(f.src, "INSERT INTO " + table + " VALUES (1, 'Oslo', 1), (2, 'Rome', 2), (3, 'Oslo', 3), (4, 'Paris', 4), (5, 'Rome', 5), (6, NULL, 6)");
            sql(f.tar, "CREATE TABLE " + table + " (id INT PRIMARY KEY, city VARCHAR(10), n INT)");
        }
        // Evaluates as (city = 'Oslo' OR n > 4) AND n <> 3, with the script value <% 2 + 2 %>
        // giving 4. Rows 1, 5 and 6 pass; row 3 is Oslo but fails n <> 3, and row 4 fails n > 4.
        f.table("a", "[{\"left_bracket\":\"(\",\"column\":\"city\",\"compare\":\"=\",\"value_fixed\":\"Oslo\",\"link\":\"OR\"},"
            + "{\"column\":\"n\",\"compare\":\">\",\"value_fixed\":\"<% 2 + 2 %>\",\"right_bracket\":\")\"}]", "n <> 3", "AND");
        // value_fixed may be a JSON array for in. Rome and Paris give rows 2, 4 and 5.
        f.table("b", "[{\"column\":\"city\",\"compare\":\"in\",\"value_fixed\":[\"Rome\",\"Paris\"]}]", null, null);
        // Here the list is a string holding a JSON array. NOT IN leaves out row 6 because its city
        // is NULL, and OR n = 1 brings back row 1, giving rows 1, 2, 4 and 5.
        f.table("c", "[{\"column\":\"city\",\"compare\":\"not in\",\"value_fixed\":\"[\\\"Oslo\\\"]\"}]", "n = 1", "OR");
        // The expected rows 1 and 3 show that the whole filter is bracketed before AND n <> 6.
        // Without the brackets, row 6 (city NULL) would pass through the OR.
        f.table("d", "[{\"column\":\"city\",\"compare\":\"is null\",\"link\":\"OR\"},"
            + "{\"column\":\"city\",\"compare\":\"=\",\"value_fixed\":\"Oslo\"}]", "n <> 6", "AND");
        f.start();
        assertEquals(List.of(List.of(1), List.of(5), List.of(6)), query(f.tar, "SELECT id FROM a ORDER BY id"));
        assertEquals(List.of(List.of(2), List.of(4), List.of(5)), query(f.tar, "SELECT id FROM b ORDER BY id"));
        assertEquals(List.of(List.of(1), List.of(2), List.of(4), List.of(5)), query(f.tar, "SELECT id FROM c ORDER BY id"));
        assertEquals(List.of(List.of(1), List.of(3)), query(f.tar, "SELECT id FROM d ORDER BY id"));
    }

    @Test
    void missingTargetsAreCreatedOrOmittedAndIncompatibleTablesOmitted() {
        // autoCreateTable "1" lets the job create a missing target table; table made exists only
        // in the source.
        Fixture f = new Fixture(0, "1");
        sql(f.src, "CREATE TABLE made (id INT PRIMARY KEY, name VARCHAR(20))");
        sql(f.src, "INSERT INTO made VALUES (1, 'x'), (2, 'y')");
        for (String url : new String[] {f.src, f.tar}) {
            // Without a primary key the job cannot match rows, so the table is OMITTED.
            sql(url, "CREATE TABLE nokey (id INT, name VARCHAR(20))");
        }
        // The target lacks column b, and the remark names it as B, the upper-case name H2 reports.
        sql(f.src, "CREATE TABLE wide (id INT PRIMARY KEY, a INT, b INT)");
        sql(f.tar, "CREATE TABLE wide (id INT PRIMARY KEY, a INT)");
        long logId = f.table("made", null, null, null).table("nokey", null, null, null).table("wide", null, null, null).start();
        assertEquals(List.of(List.of("made", "SUCCESS", " "), List.of("nokey", "OMITTED", "数据表没有主键字段"),
            List.of("wide", "OMITTED", "目标库中数据表缺少字段 B")), items(logId));
        assertEquals(query(f.src, "SELECT * FROM made ORDER BY id"), query(f.tar, "SELECT * FROM made ORDER BY id"));

        // With autoCreateTable "0", a missing target is OMITTED instead of created.
        Fixture g = new Fixture(0, "0");
        sql(g.src, "CREATE TABLE made (id INT PRIMARY KEY)");
        assertEquals(List.of(List.of("made", "OMITTED", "目标数据表不存在")), items(g.table("made", null, null, null).start()));
    }

    @Test
    void aFailedTableIsRetriedAfterTheRetryInterval() {
        // One retry is allowed. The 13-character name cannot fit VARCHAR(5), so the first run
        // fails.
        Fixture f = new Fixture(1, "0");
        sql(f.src, "CREATE TABLE a (id INT PRIMARY KEY, name VARCHAR(20))");
        sql(f.src, "INSERT INTO a VALUES (1, 'much too long')");
        sql(f.tar, "CREATE TABLE a (id INT PRIMARY KEY, name VARCHAR(5))");
        long before = System.currentTimeMillis();
        long logId = new IscTableCopyServiceImpl().start(f.table("a", null, null, null).number);
        // Waits until the log owns two job instances: the first run and the retry it scheduled.
        await(() -> Long.valueOf(2).equals(value(null, "SELECT COUNT(*) FROM t_isc_job_inst WHERE fjob_owner = ?", logId)));
        // The log and its item go back to READY with one execution counted, and the item keeps the
        // error in its remark.
        assertEquals(List.of("READY", 1), query(null, "SELECT fstate, fexe_count FROM t_dbc_table_copy_log WHERE fid = ?", logId).get(0));
        List<Object> item = items(logId).get(0);
        assertEquals("READY", item.get(1));
        assertTrue(item.get(2).toString().contains("too long"), item.get(2).toString());
        List<Object> job = query(null, "SELECT ffactory, fschedule_time FROM t_isc_job_inst WHERE fjob_owner = ? AND fstate = 'WAITING'", logId).get(0);
        assertEquals(TableCopyJobFactory.class.getName(), job.get(0));
        // The retry is scheduled at least 30 s after the start.
        assertTrue(((Timestamp) job.get(1)).getTime() >= before + 30_000L);
    }

    @Test
    void theEngineTickWritesProgressToTheRunningItem() {
        Fixture f = new Fixture(0, "0");
        sql(f.src, "CREATE TABLE a (id INT PRIMARY KEY)");
        // With 20 rows, a batch size of 2 and a 50 ms trigger per insert, the copy takes about a
        // second. That is long enough to see the item RUNNING with frow_count already 20 and some
        // rows complete.
        sql(f.src, "INSERT INTO a SELECT X FROM SYSTEM_RANGE(1, 20)");
        sql(f.tar, "CREATE TABLE a (id INT PRIMARY KEY)");
        sql(f.tar, "CREATE TRIGGER slow BEFORE INSERT ON a FOR EACH ROW CALL '" + Slow.class.getName() + "'");
        sql(null, "UPDATE t_dbc_table_copy SET fbatch_size = 2 WHERE fid = ?", f.taskId);
        long logId = new IscTableCopyServiceImpl().start(f.table("a", null, null, null).number);
        await(() -> {
            List<Object> item = query(null, "SELECT fstate, frow_count, fcomplete_count FROM t_dbc_tc_log_items WHERE fid = ?", logId).get(0);
            return "RUNNING".equals(item.get(0)) && Long.valueOf(20).equals(item.get(1)) && (Long) item.get(2) > 0;
        });
        // Lets the slowed job finish before the next test.
        await(() -> !JobEngine.existsJobWithOwnerId(logId));
    }

    @Test
    void aCancelSignalAsATableIsTakenAbortsItAndTheLog() {
        Fixture f = new Fixture(0, "0");
        sql(f.src, "CREATE TABLE cancelled (id INT PRIMARY KEY)");
        sql(f.tar, "CREATE TABLE cancelled (id INT PRIMARY KEY)");
        // The ISCB database and this trigger outlast the test, hence IF NOT EXISTS. The trigger
        // fires on every log item update but acts only for the table named cancelled.
        sql(null, "CREATE TRIGGER IF NOT EXISTS cancel AFTER UPDATE ON t_dbc_tc_log_items FOR EACH ROW CALL '" + Cancel.class.getName() + "'");
        long logId = f.table("cancelled", null, null, null).start();
        assertEquals("ABORTED", items(logId).get(0).get(1));
        assertEquals("ABORTED", value(null, "SELECT fstate FROM t_dbc_table_copy_log WHERE fid = ?", logId));
    }

    /**
     * One row per table of the log, in task order: name, state and remark.
     */
    private static List<List<Object>> items(long logId) {
        return query(null, "SELECT ftable_name, fstate, ftable_remark FROM t_dbc_tc_log_items WHERE fid = ? ORDER BY fseq", logId);
    }

    /** Makes each insert into the target take a while. */
    public static class Slow implements Trigger {
        @Override
        public void fire(Connection cn, Object[] oldRow, Object[] newRow) {
            // Runs before each inserted row, so every row costs 50 ms.
            Fixture.sleep(50);
        }
    }

    /** Cancels the running job as it takes the table named cancelled. */
    public static class Cancel implements Trigger {
        @Override
        public void fire(Connection cn, Object[] oldRow, Object[] newRow) {
            // Matches when the updated item row holds the table name cancelled and the state
            // RUNNING. The interrupt lands on the thread that writes the item, which is the job's
            // thread.
            if (Arrays.asList(newRow).containsAll(List.of("cancelled", "RUNNING"))) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
