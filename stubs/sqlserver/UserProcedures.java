/*
 * STAND-IN for Microsoft SQL Server (not part of the product): stored procedures as H2 Java
 * functions, registered by CreateDatabases.
 */
package sqlserver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The bonus system's users, as UserBranchUpdate adds them after deleting the users of the SFA,
 * H_SFA, W_SFA and BRSP roles. It calls all three once per user and branch row, so a user with
 * several branches or roles comes more than once: each procedure adds only what is missing.
 */
public class UserProcedures {

	/** CreateUser(id, name, email, tel): adds the user to SYS_USER, or refreshes its details. */
	public static void createUser(Connection con, String id, String name, String email, String tel)
			throws SQLException {
		if (update(con, "UPDATE SYS_USER SET NAME = ?, EMAIL = ?, TEL = ? WHERE USER_ID = ?", name, email, tel, id) == 0) {
			update(con, "INSERT INTO SYS_USER (USER_ID, NAME, EMAIL, TEL) VALUES (?, ?, ?, ?)", id, name, email, tel);
		}
	}

	/**
	 * CreateUserRole(id, role name): links the user to the role of that name in SYS_ROLE, adding the
	 * role first when the bonus system does not have it yet.
	 */
	public static void createUserRole(Connection con, String id, String roleName) throws SQLException {
		String roleId = roleId(con, roleName);
		if (roleId == null) {
			roleId = roleName;
			update(con, "INSERT INTO SYS_ROLE (ROLE_ID, ROLE_NAME) VALUES (?, ?)", roleId, roleName);
		}
		update(con, "INSERT INTO SYS_USERROLE (USER_ID, ROLE_ID) SELECT ?, ? WHERE NOT EXISTS "
				+ "(SELECT 1 FROM SYS_USERROLE WHERE USER_ID = ? AND ROLE_ID = ?)", id, roleId, id, roleId);
	}

	/** CreateUserBranch(id, branch): gives the user the branch in SYS_USER_BR. */
	public static void createUserBranch(Connection con, String id, String branch) throws SQLException {
		update(con, "INSERT INTO SYS_USER_BR (USER_ID, BRANCH) SELECT ?, ? WHERE NOT EXISTS "
				+ "(SELECT 1 FROM SYS_USER_BR WHERE USER_ID = ? AND BRANCH = ?)", id, branch, id, branch);
	}

	private static String roleId(Connection con, String roleName) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement("SELECT TOP 1 ROLE_ID FROM SYS_ROLE WHERE ROLE_NAME = ?")) {
			ps.setString(1, roleName);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	static int update(Connection con, String sql, Object... params) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			return ps.executeUpdate();
		}
	}
}
