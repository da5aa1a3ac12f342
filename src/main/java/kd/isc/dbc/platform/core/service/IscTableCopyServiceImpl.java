/*
 * Exposes table-copy operations by copy number or log id. start loads the copy definition,
 * requires it to be enabled, creates a log record through TableCopyTaskUtil.create and submits a
 * TableCopyJob for that log to JobEngine. queryLog reads the per-table items of one log into plain
 * maps. restart reruns only failed logs and reports whether the job that was started is owned by
 * the given log.
 */
package kd.isc.dbc.platform.core.service;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.dbc.platform.core.TableCopyJob;
import kd.isc.dbc.platform.core.TableCopyTaskUtil;
import kd.isc.dbc.service.IscTableCopyService;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

public class IscTableCopyServiceImpl implements IscTableCopyService {

	@Override
	public long start(String tableCopyNumber) {
		QFilter filter = new QFilter("number", "=", tableCopyNumber);
		DynamicObject tableCopy = BusinessDataServiceHelper.loadSingle("dbc_table_copy", new QFilter[] { filter });
		if (tableCopy == null) {
			throw new IscBizException(String.format(
					ResManager.loadKDString("数据表复制任务编码为：%s，不存在。", "IscTableCopyServiceImpl_3", "isc-dbc-platform-core"),
					tableCopyNumber));
		}

		// D.x must give true for "enable", otherwise the start is rejected before any log record
		// is created.
		if (!D.x(tableCopy.get("enable"))) {
			throw new IscBizException(
					String.format(ResManager.loadKDString("请先启用数据表复制任务，编码是：%s",
							"IscTableCopyServiceImpl_0", "isc-dbc-platform-core"),
							tableCopyNumber));
		}

		// A null log means the copy is already running, so a second run is refused until the first
		// finishes.
		DynamicObject tableCopyLog = TableCopyTaskUtil.create(tableCopy);
		if (tableCopyLog == null) {
			throw new IscBizException(String.format(
					ResManager.loadKDString("数据表复制任务编码为：%s；正在执行必须结束后才能再次执行。", "IscTableCopyServiceImpl_5",
							"isc-dbc-platform-core"),
					tableCopyNumber));
		}

		// The job title is "DBC_S:" followed by the log number.
		String title = "DBC_S:" + tableCopyLog.get("number");

		TableCopyJob job = new TableCopyJob(D.l(tableCopyLog.getPkValue()), title);

		JobEngine.submit(job);

		return job.getOwnerId();
	}

	@Override
	public List<Map<String, Object>> queryLog(long tableCopyLogId) {
		Connection cn = TX.__getConnection("ISCB", true);
		try {
			// Selects the item rows that belong to the given log through fid, bound as a BIGINT.
			String sql = "SELECT fentryid,ftable_name,fstate,ftable_end_time,ftable_start_time,felapsed_time,"
					+ "frow_count,fcomplete_count,fexe_count,ftable_remark,ftable_remark_tag FROM  "
					+ "t_dbc_tc_log_items WHERE fid = ?";
			ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, Collections.singletonList(tableCopyLogId),
					Collections.singletonList(Types.BIGINT));
			List<Map<String, Object>> batch = new ArrayList<Map<String, Object>>();
			DataRow row = reader.read();
			// Rows are read until the reader returns null. Each row becomes a map with fixed
			// camel-case keys, and its values are converted through the D helpers.
			while (row != null) {
				Map<String, Object> map = new HashMap<String, Object>(row.size());
				map.put("entryid", D.l(row.get("fentryid")));
				map.put("table", D.s(row.get("ftable_name")));
				map.put("state", D.s(row.get("fstate")));
				map.put("startTime", D.t(row.get("ftable_start_time")));
				map.put("endTime", D.t(row.get("ftable_end_time")));
				map.put("elapsedTime", D.d(row.get("felapsed_time")));
				map.put("rowCount", D.l(row.get("frow_count")));
				map.put("completeCount", D.l(row.get("fcomplete_count")));
				map.put("exeCount", D.i(row.get("fexe_count")));
				map.put("tableRemark", D.s(row.get("ftable_remark")));
				map.put("tableRemarkTag", D.s(row.get("ftable_remark_tag")));
				batch.add(map);
				row = reader.read();
			}
			return batch;
		} finally {
			DbUtil.close(cn, true);
		}

	}

	@Override
	public boolean restart(long tableCopyLogId) {
		// Ids of zero or less return false without loading anything.
		if (tableCopyLogId > 0) {
			DynamicObject tableCopyLog = BusinessDataServiceHelper.loadSingle(tableCopyLogId, "dbc_table_copy_log");
			// Any state other than FAILED is rejected, and the message names the state through
			// getStateTitle.
			if (!"FAILED".equals(tableCopyLog.getString("state"))) {
				throw new IscBizException(String.format(ResManager.loadKDString("数据表复制日志状态为：%s，只能对“失败”状态的日志进行重试。",
						"IscTableCopyServiceImpl_1", "isc-dbc-platform-core"), getStateTitle(tableCopyLog.getString("state"))));
			}

			long jobId = TableCopyTaskUtil.restart(tableCopyLog, true);

			// The started job is loaded to read its job_owner. The result is true only when that
			// owner equals this log id.
			DynamicObject jobOwner = BusinessDataServiceHelper.loadSingleFromCache(jobId, "isc_job_inst",
					"id,job_owner");

			return tableCopyLogId == D.l(jobOwner.get("job_owner"));
		}

		return false;
	}

	/**
	 * Maps the five known states to localized titles. Any other value throws
	 * UnsupportedOperationException.
	 */
	private String getStateTitle(String state) {
		switch (state) {
		case "FAILED":
			return ResManager.loadKDString("失败", "IscTableCopyServiceImpl_FAILED", "isc-dbc-platform-core");
		case "RUNNING":
			return ResManager.loadKDString("执行中", "IscTableCopyServiceImpl_RUNNING", "isc-dbc-platform-core");
		case "READY":
			return ResManager.loadKDString("创建", "IscTableCopyServiceImpl_READY", "isc-dbc-platform-core");
		case "SUCCESS":
			return ResManager.loadKDString("完成", "IscTableCopyServiceImpl_SUCCESS", "isc-dbc-platform-core");
		case "ABORTED":
			return ResManager.loadKDString("已撤销", "IscTableCopyServiceImpl_ABORTED", "isc-dbc-platform-core");
		default:
			throw new UnsupportedOperationException(String
					.format(ResManager.loadKDString("不支持数据表复制日志状态：%s", "IscTableCopyServiceImpl_2", "isc-dbc-platform-core"), state));
		}
	}
}
