// Stand-in for the host platform's class: connections to the ISCB database, an H2 database at -Discb.url.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class TX {
	private static final String URL = System.getProperty("iscb.url", "jdbc:h2:./target/iscb");
	private static Connection keeper;

	public static Connection getConnection(String route, boolean readOnly) {
		return __getConnection(route, readOnly);
	}

	public static Connection __getAloneConnection(String route, boolean readOnly, String table) {
		return __getConnection(route, readOnly);
	}

	/** On the first call the host's and the product's tables are created; that connection keeps the database open. */
	public static Connection __getConnection(String route, boolean readOnly) {
		try {
			synchronized (TX.class) {
				if (keeper == null) {
					Connection cn = DriverManager.getConnection(URL);
					try (Statement st = cn.createStatement()) {
						st.execute("RUNSCRIPT FROM 'classpath:/iscb-host.sql'");
						st.execute("RUNSCRIPT FROM 'classpath:/dbc-schema.sql'");
					}
					keeper = cn;
				}
			}
			return DriverManager.getConnection(URL);
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
