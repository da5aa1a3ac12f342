// Stand-in for the host platform: does what the platform does around this module, from the command line.
package kd.isc.iscb.host;

import java.io.FileReader;
import java.io.Reader;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.h2.tools.RunScript;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.dbc.platform.core.TableCopyTaskUtil;
import kd.isc.dbc.platform.core.service.IscTableCopyServiceImpl;
import kd.isc.dbc.service.IscTableCopyService;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.except.IscBizException;

public class Launcher {
	private static final String USAGE = "usage: sql FILE | start NUMBER | log LOGID | restart LOGID"
			+ " | schedule NUMBER SECONDS | unschedule NUMBER";

	public static void main(String[] args) throws Exception {
		try {
			run(args);
			System.exit(0);
		} catch (IscBizException | IllegalArgumentException | IndexOutOfBoundsException e) {
			System.err.println(e instanceof IndexOutOfBoundsException ? USAGE : e.getMessage());
			System.exit(1);
		}
	}

	private static void run(String[] args) throws Exception {
		IscTableCopyService service = new IscTableCopyServiceImpl();
		String command = args.length == 0 ? "" : args[0];
		switch (command) {
		case "sql":
			Connection cn = TX.__getConnection("ISCB", false);
			try (Reader in = new FileReader(args[1])) {
				RunScript.execute(cn, in);
			} finally {
				DbUtil.close(cn, true);
			}
			break;
		case "start":
			long logId = service.start(args[1]);
			System.out.println("log " + logId);
			print(service, logId);
			break;
		case "log":
			print(service, Long.parseLong(args[1]));
			break;
		case "restart":
			System.out.println("restarted: " + service.restart(Long.parseLong(args[1])));
			print(service, Long.parseLong(args[1]));
			break;
		case "schedule":
			TableCopyTaskUtil.createTimerJob(task(args[1]));
			Thread.sleep(Long.parseLong(args[2]) * 1000L);
			break;
		case "unschedule":
			TableCopyTaskUtil.disableTimerJob(task(args[1]));
			break;
		default:
			throw new IllegalArgumentException(USAGE);
		}
	}

	private static DynamicObject task(String number) {
		DynamicObject task = BusinessDataServiceHelper.loadSingle("dbc_table_copy", new QFilter[] { new QFilter("number", "=", number) });
		if (task == null) {
			throw new IscBizException("no table copy task numbered " + number);
		}
		return task;
	}

	/** Waits while a job of the log exists, then prints a line per table. */
	private static void print(IscTableCopyService service, long logId) throws InterruptedException {
		while (JobEngine.existsJobWithOwnerId(logId)) {
			Thread.sleep(500);
		}
		List<Map<String, Object>> items = service.queryLog(logId);
		for (Map<String, Object> item : items) {
			System.out.println(item.get("table") + "\t" + item.get("state") + "\trows " + item.get("rowCount") + "\tcopied "
					+ item.get("completeCount") + "\t" + item.get("tableRemark"));
		}
	}
}
