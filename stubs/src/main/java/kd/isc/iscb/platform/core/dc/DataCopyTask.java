// Stand-in for the host platform's class: numbers of data copy runs.
package kd.isc.iscb.platform.core.dc;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class DataCopyTask {
	private static final AtomicLong LAST = new AtomicLong();

	/** The task's number and a time stamp, e.g. T1_20261217223000123; no two runs get the same one. */
	public static String generateExecutionNumber(DynamicObject tableCopy) {
		long now = System.currentTimeMillis();
		long time = LAST.updateAndGet(last -> Math.max(last + 1, now));
		return tableCopy.getString("number") + '_' + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(time));
	}
}
