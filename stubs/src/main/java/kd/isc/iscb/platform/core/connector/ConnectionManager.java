// Stand-in for the host platform's class: opens the JDBC URL of a database link (t_isc_database_link).
package kd.isc.iscb.platform.core.connector;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Types;

import kd.bos.db.tx.TX;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.type.UserDefineDbType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class ConnectionManager {
	public static ConnectionWrapper getConnection(long linkId) {
		DataRow link;
		Connection iscb = TX.__getConnection("ISCB", true);
		try {
			link = DbUtil.executeRow(iscb, "SELECT furl, fuser, fpassword, fdb_type FROM t_isc_database_link WHERE fid = ?",
					D.asList(linkId), D.asList(Types.BIGINT));
		} finally {
			DbUtil.close(iscb, true);
		}
		if (link == null) {
			throw new IscBizException("database link not found: " + linkId);
		}
		try {
			Connection cn = DriverManager.getConnection(D.s(link.get("furl")), D.s(link.get("fuser")),
					D.s(link.get("fpassword")));
			DbType type = "USER_DEFINE".equals(D.s(link.get("fdb_type"))) ? new UserDefineDbType(cn.getMetaData())
					: new DbType(cn.getMetaData());
			return new JdbcConnectionWrapper(cn, new JdbcConnectionFactory(type));
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
