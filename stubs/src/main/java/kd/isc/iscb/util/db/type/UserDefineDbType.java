// Stand-in for the host platform's class: a database type that the user defined by hand.
package kd.isc.iscb.util.db.type;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import kd.isc.iscb.util.db.DbType;

public class UserDefineDbType extends DbType {
	public UserDefineDbType(DatabaseMetaData meta) throws SQLException {
		super(meta);
	}
}
