// Stand-in for the host platform's class: stops the scheduled jobs of an owner.
package kd.isc.iscb.platform.core.startjob;

import java.sql.Connection;
import java.sql.Types;

import kd.bos.db.tx.TX;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class CronJobUtil {
	/** The owner's waiting jobs stop waiting. */
	public static void disable(long ownerId) {
		Connection cn = TX.__getConnection("ISCB", false);
		try {
			DbUtil.executeUpdate(cn, "UPDATE t_isc_job_inst SET fstate = 'DISABLED' WHERE fjob_owner = ? AND fstate = 'WAITING'",
					D.asList(ownerId), D.asList(Types.BIGINT));
		} finally {
			DbUtil.close(cn, true);
		}
	}
}
