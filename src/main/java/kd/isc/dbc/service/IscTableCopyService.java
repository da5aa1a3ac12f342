package kd.isc.dbc.service;

import java.util.List;
import java.util.Map;

/**
 * 数据表复制服务
 */
public interface IscTableCopyService {

	/** Starts the enabled task of that number, and returns the id of its new log. */
	long start(String tableCopyNumber);

	/** One map per table of the log. */
	List<Map<String, Object>> queryLog(long tableCopyLogId);

	/** Runs the failed tables of a FAILED log again. */
	boolean restart(long tableCopyLogId);
}
