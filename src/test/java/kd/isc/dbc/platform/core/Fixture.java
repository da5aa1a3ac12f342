/*
 * Sets up a table copy task in the ISCB database whose source and target are two new in-memory H2
 * databases, and gives the tests helpers to run SQL on any of the three. The constructor writes
 * two database links, two dbc databases that point at them, and the task row that points at those.
 * Each table() call then adds one task entry. start() runs the task through the service and polls
 * until its job is gone. A static counter gives each fixture its own URLs and number, so tests in
 * one JVM share the ISCB database but never each other's tables.
 */
package kd.isc.dbc.platform.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.dbc.platform.core.service.IscTableCopyServiceImpl;
import kd.isc.iscb.platform.core.job.JobEngine;

/**
 * A table copy task between two new H2 databases, as a user defines it in the ISCB database.
 */
final class Fixture {
    /**
     * Incremented once per fixture, so fixtures 1, 2, … get src1/tar1, src2/tar2 and task numbers
     * T1, T2.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();
    final String src;
    final String tar;
    final String number;
    final long taskId = id();
    private int tables;

    Fixture(int retryCount, String autoCreateTable) {
        int n = SEQ.incrementAndGet();
        // DB_CLOSE_DELAY=-1 keeps an in-memory H2 database alive after its last connection closes.
        // Without it, every sql() call, which closes its connection, would leave the next call an
        // empty database.
        src = "jdbc:h2:mem:src" + n + ";DB_CLOSE_DELAY=-1";
        tar = "jdbc:h2:mem:tar" + n + ";DB_CLOSE_DELAY=-1";
        number = "T" + n;
        long srcLink = id(), tarLink = id(), srcDb = id(), tarDb = id();
        // The chain is task → dbc database (fsrc_db/ftar_db) → database link (fdblink) → URL, so
        // the service finds the H2 databases only through these rows.
        sql(null, "INSERT INTO t_isc_database_link (fid, furl) VALUES (?, ?), (?, ?)", srcLink, src, tarLink, tar);
        sql(null, "INSERT INTO t_dbc_database (fid, fnumber, fdblink) VALUES (?, 'src', ?), (?, 'tar', ?)", srcDb, srcLink, tarDb, tarLink);
        sql(null, "INSERT INTO t_dbc_table_copy (fid, fnumber, fsrc_db, ftar_db, fretry_count, fauto_create_table) VALUES (?, ?, ?, ?, ?, ?)",
            taskId, number, srcDb, tarDb, retryCount, autoCreateTable);
    }

    Fixture table(String name, String filter, String condition, String link) {
        long schema = id();
        sql(null, "INSERT INTO t_dbc_table_schema (fid, ftable_name) VALUES (?, ?)", schema, name);
        // Entry rows share the task id as fid. fseq counts 1, 2, … in the order table() is called,
        // which sets the order of the tables in the task.
        sql(null, "INSERT INTO t_dbc_tc_items (fid, fentryid, fseq, fschema, ffilter, fdefine_condition, flink) VALUES (?, ?, ?, ?, ?, ?, ?)",
            taskId, id(), ++tables, schema, filter, condition, link);
        return this;
    }

    DynamicObject task() {
        // Loads the task row with its references and entries, in the shape TableCopyTaskUtil is
        // given in the tests.
        return BusinessDataServiceHelper.loadSingle(taskId, "dbc_table_copy");
    }

    /** Starts the task through the service and waits until its job has run. */
    long start() {
        long logId = new IscTableCopyServiceImpl().start(number);
        // The copy job of a run is owned by the new log id, so the run is over once the engine
        // holds no job with that owner.
        await(() -> !JobEngine.existsJobWithOwnerId(logId));
        return logId;
    }

    static long id() {
        return IDService.get().genLongId();
    }

    static void await(BooleanSupplier done) {
        // The check is polled every 50 ms for at most 20 seconds, and the test fails through
        // assertTrue when time runs out.
        long end = System.currentTimeMillis() + 20_000L;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            sleep(50);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a statement on a database, the ISCB one for a null url. */
    static void sql(String url, String sql, Object... params) {
        query(url, sql, params);
    }

    static Object value(String url, String sql, Object... params) {
        // The first column of the first row. A query that returns no rows throws
        // IndexOutOfBoundsException here.
        return query(url, sql, params).get(0).get(0);
    }

    static List<List<Object>> query(String url, String sql, Object... params) {
        // A null url gives a connection to the ISCB database; any other url opens that H2
        // database. try-with-resources closes the statement and then the connection.
        try (Connection cn = url == null ? TX.__getConnection("ISCB", false) : DriverManager.getConnection(url);
            PreparedStatement ps = cn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            List<List<Object>> rows = new ArrayList<>();
            // execute() is true only when the statement returns a result set, so updates and DDL
            // give an empty list.
            if (ps.execute()) {
                ResultSet rs = ps.getResultSet();
                while (rs.next()) {
                    List<Object> row = new ArrayList<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        row.add(rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
