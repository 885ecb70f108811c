/*
 * STAND-IN for Microsoft SQL Server (not part of the product): stored procedures as H2 Java
 * functions, registered by CreateDatabases.
 */
package sqlserver;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class HousekeepingProcedures {

	/** ShrinkDBLog: SQL Server shrinks the transaction log after a large load; H2 writes a checkpoint. */
	public static void shrinkDBLog(Connection con) throws SQLException {
		try (Statement st = con.createStatement()) {
			st.execute("CHECKPOINT");
		}
	}
}
