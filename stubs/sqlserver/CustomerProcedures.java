/*
 * STAND-IN for Microsoft SQL Server (not part of the product): stored procedures as H2 Java
 * functions, registered by CreateDatabases.
 */
package sqlserver;

import java.sql.Connection;
import java.sql.SQLException;

public class CustomerProcedures {

	/**
	 * CreateCUST on BONUS (FileTransfer's customer loader, through addBatch): creates the customer
	 * in BONUS's CUST or, when the ID is there already, brings its name and e-mail up to date. BONUS
	 * keeps only what its mail programs read (CUSTID, NAME, EMAIL); the other parameters are the
	 * customer's batch-side data, which the loader writes to BATCH's CUST itself. Returns the rows
	 * touched.
	 */
	public static int createCust(Connection con, String id, String name, String gender, String birth, String email,
			String mobile, String addr1, String addr2, String sfa, String code, String guard, String staff)
			throws SQLException {
		int rows = UserProcedures.update(con, "UPDATE CUST SET NAME = ?, EMAIL = ? WHERE CUSTID = ?", name, email, id);
		if (rows > 0) {
			return rows;
		}
		return UserProcedures.update(con, "INSERT INTO CUST (CUSTID, NAME, EMAIL) VALUES (?, ?, ?)", id, name, email);
	}
}
