// Stand-in for the host platform's class: the job engine. Jobs wait as rows of t_isc_job_inst until their time.
package kd.isc.iscb.platform.core.job;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.quartz.CronExpression;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class JobEngine {
	private static final Logger LOGGER = Logger.getLogger(JobEngine.class.getName());
	private static final long TICK = Long.getLong("iscb.job.tick", 3000L);
	private static final ScheduledExecutorService TIMER = Executors.newScheduledThreadPool(2, JobEngine::daemon);
	private static final ExecutorService POOL = Executors.newCachedThreadPool(JobEngine::daemon);

	static {
		TIMER.scheduleWithFixedDelay(JobEngine::poll, 0, 200, TimeUnit.MILLISECONDS);
	}

	public static long submit(Job job) {
		return submit(job, new Timestamp(System.currentTimeMillis()));
	}

	public static long submit(Job job, Timestamp time) {
		return submitX(job, time, RequestContext.get().getCurrUserId());
	}

	/** Stores the job to run at that time, and returns the id of its instance. */
	public static long submitX(Job job, Timestamp time, long creator) {
		long id = IDService.get().genLongId();
		execute("INSERT INTO t_isc_job_inst (fid, fjob_owner, ftitle, ffactory, fparam, fstate, fschedule_time, fcreator)"
				+ " VALUES (?, ?, ?, ?, ?, 'WAITING', ?, ?)",
				D.asList(id, job.getOwnerId(), job.getTitle(), job.getFactory().getClass().getName(), job.getParam(), time, creator),
				D.asList(Types.BIGINT, Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.BIGINT));
		return id;
	}

	/** True while a job of that owner waits or runs. */
	public static boolean existsJobWithOwnerId(long ownerId) {
		Connection cn = TX.__getConnection("ISCB", true);
		try {
			return DbUtil.executeRow(cn, "SELECT fid FROM t_isc_job_inst WHERE fjob_owner = ? AND fstate IN ('WAITING', 'RUNNING')",
					D.asList(ownerId), D.asList(Types.BIGINT)) != null;
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private static void poll() {
		List<DataRow> due;
		Connection cn = TX.__getConnection("ISCB", true);
		try {
			due = DbUtil.executeList(cn, "SELECT fid, ftitle, ffactory, fparam FROM t_isc_job_inst WHERE fstate = 'WAITING' AND fschedule_time <= ?",
					D.asList(new Timestamp(System.currentTimeMillis())), D.asList(Types.TIMESTAMP));
		} catch (RuntimeException e) {
			LOGGER.log(Level.WARNING, "job engine poll failed", e);
			return;
		} finally {
			DbUtil.close(cn, true);
		}
		for (DataRow row : due) {
			// A row that is no longer WAITING is not run.
			if (setState(D.l(row.get("fid")), "RUNNING", "WAITING") == 1) {
				POOL.execute(() -> run(row));
			}
		}
	}

	private static void run(DataRow row) {
		long id = D.l(row.get("fid"));
		String state = "DONE";
		try {
			JobFactory factory = (JobFactory) Class.forName(D.s(row.get("ffactory"))).getDeclaredConstructor().newInstance();
			Job job = factory.create(D.s(row.get("ftitle")), D.s(row.get("fparam")));
			ScheduledFuture<?> tick = TIMER.scheduleAtFixedRate(() -> {
				String progress = job.refreshProgress();
				if (progress != null) {
					LOGGER.info(job.getTitle() + ": " + progress);
				}
			}, TICK, TICK, TimeUnit.MILLISECONDS);
			try {
				job.runX();
			} finally {
				tick.cancel(false);
			}
			if (job instanceof AbstractCronJob) {
				AbstractCronJob cron = (AbstractCronJob) job;
				Date next = new CronExpression(cron.getSchedule()).getNextValidTimeAfter(new Date());
				if (next != null && next.getTime() < cron.getExpireTime()) {
					execute("UPDATE t_isc_job_inst SET fstate = 'WAITING', fschedule_time = ? WHERE fid = ? AND fstate = 'RUNNING'",
							D.asList(new Timestamp(next.getTime()), id), D.asList(Types.TIMESTAMP, Types.BIGINT));
				}
			}
		} catch (Throwable e) {
			LOGGER.log(Level.WARNING, "job " + id + " failed", e);
			state = "FAILED";
		}
		setState(id, state, "RUNNING");
	}

	private static int setState(long id, String state, String from) {
		return execute("UPDATE t_isc_job_inst SET fstate = ? WHERE fid = ? AND fstate = ?", D.asList(state, id, from),
				D.asList(Types.VARCHAR, Types.BIGINT, Types.VARCHAR));
	}

	private static int execute(String sql, List<Object> values, List<Integer> types) {
		Connection cn = TX.__getConnection("ISCB", false);
		try {
			return DbUtil.executeUpdate(cn, sql, values, types);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "job-engine");
		t.setDaemon(true);
		return t;
	}
}
