/*
 * STAND-IN for Microsoft SQL Server (not part of the product): stored procedures as H2 Java
 * functions, registered by CreateDatabases.
 */
package sqlserver;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.h2.tools.SimpleResultSet;

public class LedgerProcedures {
	private static final DateTimeFormatter YMD = DateTimeFormatter.BASIC_ISO_DATE;

	/**
	 * MoveBonus (BonusSwitch): books one grant of the batch DB into the point ledger CUST_BONUS:
	 * CNT points of type PTYPE for the customer, none converted, given on the grant's DATE
	 * (GIVE_DT, what MailBonusIn looks for first), booked now (TRAN_DT), and valid until the
	 * type's current-period expiry date EN_<TYPE_ID> in SYS_PARAM (YearParamSwitch: 本期積分到期日;
	 * BonusExpiredClear clears VALID_DT up to EO_, the period before). Without an EN_ parameter
	 * VALID_DT stays NULL, which CUST_ADD_VIEW counts as not expiring. The ledger keeps no campaign,
	 * kind, sequence or give/plus type: no reader of the bonus DB asks for them.
	 */
	public static int moveBonus(Connection conn, String mgmGuid, String custId, String ptype, int cnt, String date,
			String kind, String seq, int type) throws SQLException {
		Date validDt = null;
		try (PreparedStatement ps = conn.prepareStatement("SELECT p.CONTENTS FROM BONUS_TYPE t"
				+ " JOIN SYS_PARAM p ON p.CODE = CONCAT('EN_', t.TYPE_ID)"
				+ " WHERE t.GUID = ? AND (p.STR_DATE IS NULL OR p.STR_DATE <= CURRENT_TIMESTAMP)")) {
			ps.setString(1, ptype);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					validDt = Date.valueOf(LocalDate.parse(rs.getString(1).trim(), YMD));
				}
			}
		}
		try (PreparedStatement ps = conn.prepareStatement("INSERT INTO CUST_BONUS"
				+ " (GUID, CUSTID, PTYPE, CNT, CONVERTED, GIVE_DT, TRAN_DT, VALID_DT)"
				+ " VALUES (REPLACE(NEWID(), '-', ''), ?, ?, ?, 0, ?, CURRENT_TIMESTAMP, ?)")) {
			ps.setString(1, custId);
			ps.setString(2, ptype);
			ps.setInt(3, cnt);
			ps.setDate(4, Date.valueOf(LocalDate.parse(date, YMD)));
			ps.setDate(5, validDt);
			return ps.executeUpdate();
		}
	}

	/**
	 * ClearBonus (BonusExpiredClear): expires the customer's unconverted points of the type valid
	 * up to the cutoff (yyyyMMdd) by marking them all converted (CONVERTED = CNT), so that neither
	 * CUST_ADD_VIEW nor the `CONVERTED < CNT` query sees them again. OUT 4: the points cleared.
	 */
	public static ResultSet clearBonus(Connection conn, String ptype, String custId, String cutoff, Integer cleared)
			throws SQLException {
		SimpleResultSet result = DepositProcedures.columns(new String[] {"PTYPE", "CUSTID", "CUTOFF", "CLEARED"},
				Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.INTEGER);
		if (DepositProcedures.layoutOnly(conn)) {
			return result;
		}
		String where = " WHERE PTYPE = ? AND CUSTID = ? AND VALID_DT <= ? AND CONVERTED < CNT";
		Date validDt = Date.valueOf(LocalDate.parse(cutoff, YMD));
		int points = 0;
		try (PreparedStatement ps = conn.prepareStatement("SELECT CNT - CONVERTED FROM CUST_BONUS" + where)) {
			ps.setString(1, ptype);
			ps.setString(2, custId);
			ps.setDate(3, validDt);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					points += rs.getInt(1);
				}
			}
		}
		try (PreparedStatement ps = conn.prepareStatement("UPDATE CUST_BONUS SET CONVERTED = CNT" + where)) {
			ps.setString(1, ptype);
			ps.setString(2, custId);
			ps.setDate(3, validDt);
			ps.executeUpdate();
		}
		result.addRow(ptype, custId, cutoff, points);
		return result;
	}
}
