/*
 * STAND-IN for Microsoft SQL Server (not part of the product): a JDBC driver that opens an H2 file
 * database in MSSQLServer mode and translates the few T-SQL forms H2 rejects, so that the batch's
 * SQL runs as written. URL: jdbc:h2sqlserver:<path of the database file without .mv.db>; the file
 * name is the database name (STAGE for the ODS). Create the databases with sqlserver.CreateDatabases.
 */
package sqlserver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;
import java.util.logging.Logger;

public class H2SqlServerDriver implements Driver {
	public static final String PREFIX = "jdbc:h2sqlserver:";
	// MSSQLServer mode accepts ISNULL, TOP, GETDATE(), NEWID(), DATEADD, dbo. and WITH(NOLOCK); MONTH is a
	// column name here (TR_AUM, TR_FEE), not a keyword; AUTO_SERVER lets each program's JVM open a file
	// that another process holds open.
	public static final String OPTIONS = ";MODE=MSSQLServer;NON_KEYWORDS=MONTH;AUTO_SERVER=TRUE";

	static {
		try {
			DriverManager.registerDriver(new H2SqlServerDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** The H2 URL of a stand-in URL; the tables live in schema DBO. */
	public static String h2Url(String url) {
		return "jdbc:h2:" + url.substring(PREFIX.length()) + OPTIONS + ";SCHEMA=DBO";
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Connection h2 = org.h2.Driver.load().connect(h2Url(url), info);
		return wrap(h2, Connection.class);
	}

	/** Wraps a connection or statement so that SQL texts and '' date parameters are translated. */
	@SuppressWarnings("unchecked")
	static <T> T wrap(Object target, Class<T> type) throws SQLException {
		return (T) Proxy.newProxyInstance(H2SqlServerDriver.class.getClassLoader(), new Class<?>[] {type},
				new Handler(target));
	}

	static class Handler implements InvocationHandler {
		private final Object target;
		// Each parameter's type and precision (index 1 on) as prepared: once a value is bound,
		// even in an earlier row of a batch, H2 reports that value's type instead of the column's.
		private int[] types;
		private int[] precisions;

		Handler(Object target) throws SQLException {
			this.target = target;
			if (target instanceof PreparedStatement) {
				ParameterMetaData parameters = ((PreparedStatement) target).getParameterMetaData();
				types = new int[parameters.getParameterCount() + 1];
				precisions = new int[types.length];
				for (int i = 1; i < types.length; i++) {
					types[i] = parameters.getParameterType(i);
					precisions[i] = parameters.getPrecision(i);
				}
			}
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			if (args != null && args.length > 0 && args[0] instanceof String
					&& (name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch"))) {
				args[0] = TSql.translate((String) args[0]);
			}
			// SQL Server stores a '' bound into a date column as 1900-01-01; H2 cannot parse it.
			if (name.equals("setString") && args[0] instanceof Integer && "".equals(args[1])
					&& isDateParameter((Integer) args[0])) {
				args[1] = "1900-01-01";
			}
			// SQL Server compares a character column with a datetime parameter as datetimes
			// (CUST_TRANSATION.TR_DT >= ?); H2 does too, but cannot read the column's 14-character
			// yyyyMMddHHmmss values. Bound as text of the column's own form, the bound sorts the same.
			if (name.equals("setTimestamp") && args.length == 2 && args[1] != null
					&& isCharacterColumnParameter((Integer) args[0])) {
				LocalDateTime time = ((Timestamp) args[1]).toLocalDateTime();
				String form = time.toLocalTime().equals(LocalTime.MIDNIGHT) ? "yyyyMMdd" : "yyyyMMddHHmmss";
				method = PreparedStatement.class.getMethod("setString", int.class, String.class);
				args = new Object[] {args[0], time.format(DateTimeFormatter.ofPattern(form))};
			}
			Object result;
			try {
				result = method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			if (result instanceof CallableStatement) {
				return wrap(result, CallableStatement.class);
			} else if (result instanceof PreparedStatement) {
				return wrap(result, PreparedStatement.class);
			} else if (result instanceof Statement) {
				return wrap(result, Statement.class);
			}
			return result;
		}

		private boolean isDateParameter(int index) {
			int type = types[index];
			return type == Types.DATE || type == Types.TIMESTAMP || type == Types.TIMESTAMP_WITH_TIMEZONE;
		}

		/** A parameter typed by the character column it is compared with (H2 gives a length only then). */
		private boolean isCharacterColumnParameter(int index) {
			int type = types[index];
			return (type == Types.VARCHAR || type == Types.CHAR || type == Types.NVARCHAR) && precisions[index] > 0;
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		// No properties are listed here, while Microsoft's SQL Server driver lists its connection
		// properties.
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		// Reports false, whereas Microsoft's SQL Server driver reports true.
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		// Always throws here, unlike Microsoft's SQL Server driver, which returns its logger.
		throw new SQLFeatureNotSupportedException();
	}
}
