/*
 * STAND-IN for Microsoft SQL Server (not part of the product): stored procedures as H2 Java
 * functions, registered by CreateDatabases.
 */
package sqlserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.h2.tools.SimpleResultSet;

/**
 * The second transfers of the day on BATCH: they carry the staging tables FileTransfer fills for
 * deposits (TR_SAMST, TR_QAMST, TR_TICUSTER, TR_FSCST/TR_FSMST, TR_FTCST/TR_FTMST, their
 * transactions, TR_CZRATE, TR_CFACCONT, TR_ATRECORD) and trusts (TR_CRMTR1, TR_CRMAC1) into
 * CUST_PRODUCT and CUST_TRANSATION, where the bonus rules read them.
 * As the callers expect ("SQLCODE negok:正數 notok:負數"), each procedure catches its errors, undoes
 * its work and reports the error number negated with the message, like TRY/CATCH around
 * RAISERROR; an error the procedure raises itself has number 50000.
 * Amounts of the deposit files are S9(13)V99 (two implied decimals), closing rates 9(7)V9(5).
 */
public class DepositProcedures {
	static final int RAISED = 50000;
	static final String DEPOSIT = "DPT000";
	static final String TRUST = "FUD000";

	/** Accounts of the deposit masters: holder, account, kind (CATEGORY_B), currency, balance, dates. */
	static final String ACCOUNTS = "SELECT IDCODE, ACCIDNO, 'DPT001' AS KIND, 'TWD' AS CUR, BAL, OPENDATE, CAST(NULL AS VARCHAR(8)) AS CLS FROM TR_SAMST"
			+ " UNION ALL SELECT IDCODE, ACCIDNO, 'DPT002', 'TWD', BAL, OPENDATE, NULL FROM TR_QAMST"
			+ " UNION ALL SELECT IDCODE, ACCIDNO, 'DPT003', 'TWD', BAL, OPENDATE, CLSDATE FROM TR_TICUSTER"
			+ " UNION ALL SELECT c.IDCODE, m.ACCIDNO, 'DPT004', m.CURCD, m.BAL, c.OPENDATE, c.CLSDATE FROM TR_FSMST m JOIN TR_FSCST c ON c.ACCIDNO = m.ACCIDNO"
			+ " UNION ALL SELECT c.IDCODE, m.ACCIDNO, 'DPT005', m.CURCD, m.BAL, c.OPENDATE, c.CLSDATE FROM TR_FTMST m JOIN TR_FTCST c ON c.ACCIDNO = m.ACCIDNO";
	/** The holder of each account in the day's deposit masters. */
	static final String HOLDERS = "SELECT IDCODE, ACCIDNO FROM TR_SAMST UNION SELECT IDCODE, ACCIDNO FROM TR_QAMST"
			+ " UNION SELECT IDCODE, ACCIDNO FROM TR_TICUSTER UNION SELECT IDCODE, ACCIDNO FROM TR_FSCST"
			+ " UNION SELECT IDCODE, ACCIDNO FROM TR_FTCST";
	/** The day's deposit transactions with their holder; TITXNREC and FTTXR name only the account. */
	static final String TRANSACTIONS = "SELECT IDCODE, ENTRYDT, 'DPT001' AS KIND, 'TWD' AS CUR, ACCIDNO, TXNAMT, TXNSEQ, TXNIDCD, CAST(NULL AS VARCHAR(2)) AS CH FROM TR_SATXN WHERE DATE = ?"
			+ " UNION ALL SELECT IDCODE, ENTRYDT, 'DPT002', 'TWD', ACCIDNO, TXNAMT, TXNSEQ, TXNIDCD, NULL FROM TR_QATXN WHERE DATE = ?"
			+ " UNION ALL SELECT c.IDCODE, t.ENTRYDT, 'DPT003', 'TWD', t.ACCIDNO, t.TXNAMT, t.TXNSEQ, t.TXNIDCD, NULL FROM TR_TITXNREC t JOIN TR_TICUSTER c ON c.ACCIDNO = t.ACCIDNO WHERE t.DATE = ?"
			+ " UNION ALL SELECT IDCODE, ENTRYDT, 'DPT004', CURCD, ACCIDNO, TXNAMT, TXNSEQ, TXNIDCD, CHANNEL FROM TR_FSTXN WHERE DATE = ?"
			+ " UNION ALL SELECT c.IDCODE, t.ENTRYDT, 'DPT005', t.CURCD, t.ACCIDNO, t.TXNAMT, t.TXNSEQ, t.TXNIDCD, t.CHANNEL FROM TR_FTTXR t JOIN TR_FTCST c ON c.ACCIDNO = t.ACCIDNO WHERE t.DATE = ?";

	/**
	 * UpdateDeposit(date, OUT NT$ balances, OUT foreign balances, OUT transactions, OUT message):
	 * writes each deposit account's balance (in NT$, foreign ones at the day's closing rate) and
	 * close date into its CUST_PRODUCT row (CATEGORY_A DPT000, CATEGORY_C currency), adding the
	 * accounts not held yet under the holder the file names, and moves the day's deposit
	 * transactions into CUST_TRANSATION (amounts in NT$ too, fees from TR_ATRECORD by sequence
	 * number), replacing those of an earlier run.
	 * Holders of existing rows are left to MergeCust.
	 */
	public static ResultSet updateDeposit(Connection con, String date, Integer local, Integer foreign, Integer moved,
			String message) throws SQLException {
		SimpleResultSet out = columns(new String[] {"DATE", "LOCAL", "FOREIGN", "MOVED", "MESSAGE"},
				Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.NVARCHAR);
		if (layoutOnly(con)) {
			return out;
		}
		Savepoint start = con.setSavepoint();
		try {
			Map<String, BigDecimal> rates = new HashMap<>();
			rates.put("TWD", BigDecimal.ONE);
			for (Map.Entry<String, String> rate : map(con, "SELECT CURRCODE, CLOSERAT FROM TR_CZRATE ORDER BY TXNDATE").entrySet()) {
				rates.put(rate.getKey(), amount(rate.getValue(), 5));
			}
			Map<String, String> closed = map(con, "SELECT ACCIDNO, CLSDATE FROM TR_CFACCONT WHERE CLSDATE IS NOT NULL");
			int localCount = 0, foreignCount = 0, movedCount = 0;
			try (PreparedStatement accounts = con.prepareStatement(ACCOUNTS);
					PreparedStatement update = con.prepareStatement("UPDATE CUST_PRODUCT SET AMONUT = ?, RMK_DT = ?, "
							+ "MOD_ID = 'system', MOD_TIME = GETDATE() WHERE CATEGORY_A = 'DPT000' AND ACC_NUM = ? AND CATEGORY_C = ?");
					PreparedStatement insert = con.prepareStatement("INSERT INTO CUST_PRODUCT (GUID, CUSTID, CATEGORY_A, "
							+ "CATEGORY_B, CATEGORY_C, ACC_NUM, AMONUT, APPLY_DT, RMK_DT, PAY_TRANS, MOD_ID, MOD_TIME, COF_ID, COF_TIME) "
							+ "VALUES (REPLACE(NEWID(), '-', ''), ?, 'DPT000', ?, ?, ?, ?, ?, ?, 'N', 'system', GETDATE(), 'system', GETDATE())");
					ResultSet rs = accounts.executeQuery()) {
				while (rs.next()) {
					String account = rs.getString("ACCIDNO"), currency = rs.getString("CUR");
					BigDecimal balance = amount(rs.getString("BAL"), 2).multiply(rate(rates, currency));
					String close = rs.getString("CLS") != null ? rs.getString("CLS") : closed.get(account);
					int n = execute(update, balance, close, account, currency);
					if (n == 0) {
						n = execute(insert, rs.getString("IDCODE"), rs.getString("KIND"), currency, account, balance,
								rs.getString("OPENDATE"), close);
					}
					if ("TWD".equals(currency)) {
						localCount += n;
					} else {
						foreignCount += n;
					}
				}
			}
			Map<String, String> fees = map(con, "SELECT TXNSEQNO, CHGAMT FROM TR_ATRECORD");
			try (PreparedStatement delete = con.prepareStatement("DELETE FROM CUST_TRANSATION WHERE DATE = ? AND CATEGORY_A = 'DPT000'")) {
				execute(delete, date);
			}
			try (PreparedStatement transactions = con.prepareStatement(TRANSACTIONS);
					PreparedStatement insert = con.prepareStatement("INSERT INTO CUST_TRANSATION (GUID, CUST_ID, DATE, TR_DT, "
							+ "CATEGORY_A, CATEGORY_B, CATEGORY_C, ACC_NUM, AMONUT, FEE, TR_PATH, TR_TYPE, TR_CODE) "
							+ "VALUES (REPLACE(NEWID(), '-', ''), ?, ?, ?, 'DPT000', ?, ?, ?, ?, ?, ?, '01', ?)")) {
				for (int i = 1; i <= 5; i++) {
					transactions.setString(i, date);
				}
				try (ResultSet rs = transactions.executeQuery()) {
					while (rs.next()) {
						String fee = fees.get(rs.getString("TXNSEQ"));
						movedCount += execute(insert, rs.getString("IDCODE"), date, rs.getString("ENTRYDT"), rs.getString("KIND"),
								rs.getString("CUR"), rs.getString("ACCIDNO"),
								amount(rs.getString("TXNAMT"), 2).multiply(rate(rates, rs.getString("CUR"))),
								fee == null ? null : amount(fee, 0), rs.getString("CH"), rs.getString("TXNIDCD"));
					}
				}
			}
			out.addRow(date, localCount, foreignCount, movedCount, String.format(
					"%d NT$ and %d foreign deposit balances, %d transactions of %s", localCount, foreignCount, movedCount, date));
		} catch (SQLException e) {
			con.rollback(start);
			out.addRow(date, -e.getErrorCode(), 0, 0, e.getMessage());
		}
		return out;
	}

	/**
	 * MergeCust(OUT count, OUT message): merges the holders of the day's deposit accounts into the
	 * customer data (身分證修改及命名應用). A customer ID that holds none of the day's accounts while
	 * its accounts now come under another ID has been changed to that ID: all of its rows in
	 * CUST_PRODUCT, CUST_SERVICE, CUST_TRANSATION, CUST_LIMIT and CUST_BONUS move to the new ID. Then
	 * every deposit product row of the day's accounts is set to the account's holder, as MERGE ...
	 * WHEN MATCHED THEN UPDATE does. The count is the rows moved plus the rows merged. Accounts of
	 * one old ID that went to different IDs cannot be merged: error.
	 */
	public static ResultSet mergeCust(Connection con, Integer count, String message) throws SQLException {
		SimpleResultSet out = columns(new String[] {"COUNT", "MESSAGE"}, Types.INTEGER, Types.NVARCHAR);
		if (layoutOnly(con)) {
			return out;
		}
		Savepoint start = con.setSavepoint();
		try {
			Map<String, String> changes = new HashMap<>();
			try (PreparedStatement ps = con.prepareStatement("SELECT DISTINCT p.CUSTID, h.IDCODE FROM CUST_PRODUCT p JOIN ("
					+ HOLDERS + ") h ON h.ACCIDNO = p.ACC_NUM WHERE p.CATEGORY_A = 'DPT000' AND p.CUSTID <> h.IDCODE"
					+ " AND NOT EXISTS (SELECT 1 FROM (" + HOLDERS + ") o WHERE o.IDCODE = p.CUSTID)");
					ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					String before = changes.putIfAbsent(rs.getString(1), rs.getString(2));
					if (before != null) {
						throw new SQLException(String.format("MergeCust: customer ID %s changed to both %s and %s",
								rs.getString(1), before, rs.getString(2)), "45000", RAISED);
					}
				}
			}
			int movedRows = 0;
			String[][] keys = {{"CUST_PRODUCT", "CUSTID"}, {"CUST_SERVICE", "CUSTID"}, {"CUST_TRANSATION", "CUST_ID"},
					{"CUST_LIMIT", "CUSTID"}, {"CUST_BONUS", "CUSTID"}};
			for (Map.Entry<String, String> change : changes.entrySet()) {
				for (String[] key : keys) {
					try (PreparedStatement ps = con.prepareStatement(
							String.format("UPDATE %s SET %s = ? WHERE %s = ?", key[0], key[1], key[1]))) {
						movedRows += execute(ps, change.getValue(), change.getKey());
					}
				}
			}
			int merged;
			// An account with two holders in the day's files gets the greatest ID here; SQL
			// Server's MERGE instead fails with error 8672 when one row is matched twice.
			try (PreparedStatement ps = con.prepareStatement("UPDATE CUST_PRODUCT p SET CUSTID = (SELECT MAX(h.IDCODE) FROM ("
					+ HOLDERS + ") h WHERE h.ACCIDNO = p.ACC_NUM), MOD_TIME = GETDATE() WHERE p.CATEGORY_A = 'DPT000'"
					+ " AND EXISTS (SELECT 1 FROM (" + HOLDERS + ") h WHERE h.ACCIDNO = p.ACC_NUM)")) {
				merged = ps.executeUpdate();
			}
			out.addRow(movedRows + merged, String.format("%d deposit accounts merged, %d changed IDs %s (%d rows moved)",
					merged, changes.size(), changes, movedRows));
		} catch (SQLException e) {
			con.rollback(start);
			out.addRow(-e.getErrorCode(), e.getMessage());
		}
		return out;
	}

	/**
	 * UpdateTrust(date, transaction code, OUT moved, OUT updated, OUT message) (搬運當日的交易記錄):
	 * moves the day's trust transactions (TR_CRMTR1 loaded that date) into CUST_TRANSATION under the
	 * transaction code, replacing those of an earlier run, and merges the trust holdings of TR_CRMAC1
	 * into CUST_PRODUCT (CATEGORY_A FUD000, one row per trust account): held accounts get the day's
	 * holder and amount, new ones are added, and those no longer held are closed (RMK_DT) on the
	 * date. Updated counts the rows merged and closed.
	 */
	public static ResultSet updateTrust(Connection con, String date, String trCode, Integer moved, Integer updated,
			String message) throws SQLException {
		SimpleResultSet out = columns(new String[] {"DATE", "TR_CODE", "MOVED", "UPDATED", "MESSAGE"},
				Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.NVARCHAR);
		if (layoutOnly(con)) {
			return out;
		}
		Savepoint start = con.setSavepoint();
		try {
			int movedCount, updatedCount;
			try (PreparedStatement delete = con.prepareStatement("DELETE FROM CUST_TRANSATION WHERE DATE = ? AND TR_CODE = ?");
					PreparedStatement insert = con.prepareStatement("INSERT INTO CUST_TRANSATION (GUID, CUST_ID, DATE, TR_DT, "
							+ "CATEGORY_A, CATEGORY_B, ACC_NUM, AMONUT, TR_PATH, TR_TYPE, TR_CODE) SELECT REPLACE(NEWID(), '-', ''), "
							+ "TN0001, TN0000, TN0003, 'FUD000', 'FUD001', TN0019, TN0010, TN0024, '01', ? FROM TR_CRMTR1 WHERE TN0000 = ?")) {
				execute(delete, date, trCode);
				movedCount = execute(insert, trCode, date);
			}
			try (PreparedStatement merge = con.prepareStatement("MERGE INTO CUST_PRODUCT p USING TR_CRMAC1 a"
					+ " ON p.CATEGORY_A = 'FUD000' AND p.ACC_NUM = a.AC0017"
					+ " WHEN MATCHED THEN UPDATE SET CUSTID = a.AC0001, AMONUT = a.AC0009, RMK_DT = NULL, MOD_ID = 'system', MOD_TIME = GETDATE()"
					+ " WHEN NOT MATCHED THEN INSERT (GUID, CUSTID, CATEGORY_A, CATEGORY_B, ACC_NUM, AMONUT, APPLY_DT, PAY_TRANS, MOD_ID, MOD_TIME, COF_ID, COF_TIME)"
					+ " VALUES (REPLACE(NEWID(), '-', ''), a.AC0001, 'FUD000', 'FUD001', a.AC0017, a.AC0009, a.AC0026, 'N', 'system', GETDATE(), 'system', GETDATE())");
					PreparedStatement close = con.prepareStatement("UPDATE CUST_PRODUCT SET RMK_DT = ?, MOD_TIME = GETDATE()"
							+ " WHERE CATEGORY_A = 'FUD000' AND RMK_DT IS NULL AND ACC_NUM NOT IN (SELECT AC0017 FROM TR_CRMAC1)")) {
				updatedCount = merge.executeUpdate() + execute(close, date);
			}
			out.addRow(date, trCode, movedCount, updatedCount,
					String.format("%d %s transactions of %s moved, %d trust holdings updated", movedCount, trCode, date, updatedCount));
		} catch (SQLException e) {
			con.rollback(start);
			out.addRow(date, trCode, -e.getErrorCode(), 0, e.getMessage());
		}
		return out;
	}

	/** H2 asks for the OUT columns alone when it prepares the call. */
	static boolean layoutOnly(Connection con) throws SQLException {
		return "jdbc:columnlist:connection".equals(con.getMetaData().getURL());
	}

	static SimpleResultSet columns(String[] names, int... types) {
		SimpleResultSet rs = new SimpleResultSet();
		for (int i = 0; i < names.length; i++) {
			rs.addColumn(names[i], types[i], types[i] == Types.INTEGER ? 10 : 4000, 0);
		}
		return rs;
	}

	/** A number of the files with its implied decimal places; text that is none is a conversion error. */
	static BigDecimal amount(String text, int decimals) throws SQLException {
		try {
			return new BigDecimal(text.trim()).movePointLeft(decimals);
		} catch (NumberFormatException | NullPointerException e) {
			throw new SQLException("Error converting data type varchar to numeric: " + text, "22018", 8114);
		}
	}

	static BigDecimal rate(Map<String, BigDecimal> rates, String currency) throws SQLException {
		BigDecimal rate = rates.get(currency);
		if (rate == null) {
			throw new SQLException("UpdateDeposit: TR_CZRATE has no closing rate for " + currency, "45000", RAISED);
		}
		return rate;
	}

	static Map<String, String> map(Connection con, String sql) throws SQLException {
		Map<String, String> map = new HashMap<>();
		try (PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				map.put(rs.getString(1), rs.getString(2));
			}
		}
		return map;
	}

	static int execute(PreparedStatement ps, Object... params) throws SQLException {
		for (int i = 0; i < params.length; i++) {
			Object value = params[i] instanceof BigDecimal ? ((BigDecimal) params[i]).setScale(4, RoundingMode.HALF_UP) : params[i];
			ps.setObject(i + 1, value);
		}
		return ps.executeUpdate();
	}
}
