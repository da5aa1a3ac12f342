// Stand-in for the host platform's class: one generic database type read from JDBC metadata.
package kd.isc.iscb.util.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Locale;

import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;

public class DbType {
	private final String quote;
	private final boolean upperCase;
	private final boolean lowerCase;

	public DbType(DatabaseMetaData meta) throws SQLException {
		String q = meta.getIdentifierQuoteString();
		this.quote = q == null || q.trim().isEmpty() ? "" : q.trim();
		this.upperCase = meta.storesUpperCaseIdentifiers();
		this.lowerCase = meta.storesLowerCaseIdentifiers();
	}

	public String quote(String name) {
		return quote + name + quote;
	}

	/** A query streams its rows only inside a transaction on some drivers. */
	public void setBigQuery(JdbcConnectionWrapper cn) throws SQLException {
		cn.getConnection().setAutoCommit(false);
	}

	public void unsetBigQuery(JdbcConnectionWrapper cn) throws SQLException {
		Connection c = cn.getConnection();
		c.commit();
		c.setAutoCommit(true);
	}

	/** The name in the case this database stores unquoted names in. */
	public String qualifyTableName(String name) {
		if (upperCase) {
			return name.toUpperCase(Locale.ENGLISH);
		}
		return lowerCase ? name.toLowerCase(Locale.ENGLISH) : name;
	}

	/** A query that gives no row when the table is empty. */
	public String emtpyTableTestSQL(Table table) {
		return "SELECT COUNT(*) FROM " + table.getQuotedName() + " HAVING COUNT(*) > 0";
	}
}
