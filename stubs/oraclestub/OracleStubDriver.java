/*
 * Náhrada servera Oracle a jeho JDBC drivera (len pre testy a príklad), nie je súčasťou programu.
 * JDBC driver pre URL jdbc:oracle:stub:@(DESCRIPTION=...), ktorý SQL posiela do H2 v režime kompatibility s Oracle:
 * jedna databáza v pamäti pre každý SERVICE_NAME, po dobu behu JVM; host a port sa nepoužívajú.
 * Užívateľ sa prihlasuje menom a heslom (prvý užívateľ služby databázu založí),
 * každý užívateľ má schému svojho mena, ktorá je po prihlásení aktuálna.
 * LIKE bez ESCAPE nemá escape znak, ako v Oracle.
 * TngConnection ho použije cez setDriver(OracleStubDriver.class.getName()) a setType(OracleStubDriver.TYPE).
 */
package oraclestub;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleStubDriver implements Driver
{
	public static final String TYPE = "stub";
	private static final String PREFIX = "jdbc:oracle:"+TYPE+":";
	private static final Pattern SERVICE = Pattern.compile("SERVICE_NAME=([^)]+)", Pattern.CASE_INSENSITIVE);
	private static final Pattern SIMPLE_SQL_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]*|\"[^\"]+\"");

	static
	{
		try
		{
			DriverManager.registerDriver(new OracleStubDriver());
		}
		catch (SQLException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url)) return null;
		Matcher m = SERVICE.matcher(url);
		String service = m.find() ? m.group(1).trim() : "XE";
		Properties h2info = new Properties();
		h2info.setProperty("user", info.getProperty("user"));
		h2info.setProperty("password", info.getProperty("password"));
		Connection h2;
		try
		{
			h2 = new org.h2.Driver().connect("jdbc:h2:mem:"+service+";MODE=Oracle;DB_CLOSE_DELAY=-1;DEFAULT_ESCAPE=", h2info);
		}
		catch (SQLException e)
		{
			// Only H2's bad-login error becomes ORA-01017; other H2 errors keep H2 codes, whereas
			// the Oracle driver reports ORA codes.
			if (e.getErrorCode() == 28000) throw new SQLException("ORA-01017: invalid username/password; logon denied", "72000", 1017, e);
			throw e;
		}
		String user = info.getProperty("user").toUpperCase();
		try (Statement st = h2.createStatement())
		{
			st.execute("CREATE VIEW IF NOT EXISTS PUBLIC.ALL_TABLES AS SELECT TABLE_SCHEMA OWNER, TABLE_NAME"
				+" FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA<>'INFORMATION_SCHEMA' AND TABLE_TYPE<>'VIEW'");
			st.execute("CREATE ALIAS IF NOT EXISTS PUBLIC.SIMPLE_SQL_NAME FOR 'oraclestub.OracleStubDriver.simpleSqlName'");
			st.execute("CREATE SCHEMA IF NOT EXISTS \""+user+"\" AUTHORIZATION \""+user+"\"");
		}
		OracleStubSession.setSchema(h2, user);
		return OracleStubSession.wrap(h2);
	}

	/**
	 * sys.dbms_assert.simple_sql_name: vráti meno, ak je jednoduchým SQL menom, inak chyba.
	 */
	public static String simpleSqlName(String name) throws SQLException
	{
		if (name == null || !SIMPLE_SQL_NAME.matcher(name.trim()).matches())
			throw new SQLException("ORA-44003: invalid SQL name", "44003", 44003);
		return name.trim();
	}

	@Override
	public boolean acceptsURL(String url)
	{
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		return new DriverPropertyInfo[0];
	}

	/**
	 * Verzia Oracle, ktorej vlastnosti náhrada zastupuje: 11.2.
	 */
	@Override
	public int getMajorVersion()
	{
		return 11;
	}

	@Override
	public int getMinorVersion()
	{
		return 2;
	}

	@Override
	public boolean jdbcCompliant()
	{
		// The Oracle driver reports true here.
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
