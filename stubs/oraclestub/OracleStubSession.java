/*
 * Časť náhrady servera Oracle (pozri OracleStubDriver), nie je súčasťou programu.
 * Pripojenie a statementy H2 obalené tak, ako ich vidí TngConnection: anonymné bloky
 * (dbms_application_info, EXECUTE IMMEDIATE s ALTER SESSION SET CURRENT_SCHEMA), sys_context('userenv',...),
 * CREATE GLOBAL TEMPORARY TABLE ... ON COMMIT PRESERVE ROWS a chyby s kódmi Oracle.
 * Hodnoty session (modul, akcia, info klienta) sú premenné session H2.
 */
package oraclestub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class OracleStubSession implements InvocationHandler
{
	private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
	private static final Pattern SYS_CONTEXT = Pattern.compile("sys_context\\s*\\(\\s*'userenv'\\s*,\\s*'(\\w+)'\\s*\\)", FLAGS);
	private static final Pattern PRESERVE_ROWS = Pattern.compile("\\s+ON\\s+COMMIT\\s+PRESERVE\\s+ROWS", FLAGS);
	private static final Pattern BLOCK = Pattern.compile("\\s*begin\\s(.*)\\bend\\s*;\\s*", FLAGS);
	private static final Pattern STATEMENT_END = Pattern.compile(";(?=(?:[^']*'[^']*')*[^']*$)");
	private static final Pattern APPLICATION_INFO = Pattern.compile("dbms_application_info\\.(set_module|set_client_info)\\s*\\((.*)\\)", FLAGS);
	private static final Pattern EXECUTE_IMMEDIATE = Pattern.compile("execute\\s+immediate\\s+(.*)", FLAGS);
	private static final Pattern CURRENT_SCHEMA = Pattern.compile("\\s*alter\\s+session\\s+set\\s+current_schema\\s*=\\s*(\\S+).*", FLAGS);

	private final Connection h2;       // session H2
	private final Object target;       // objekt H2, ktorému sa posielajú volania; null pre anonymný blok
	private final String block;        // anonymný blok z prepareCall
	private final Map<Integer,Object> params = new HashMap<Integer,Object>();
	private Connection proxy;          // obalené pripojenie, ktoré vracia getConnection()

	private OracleStubSession(Connection h2, Object target, String block, Connection proxy)
	{
		this.h2 = h2;
		this.target = target;
		this.block = block;
		this.proxy = proxy;
	}

	static Connection wrap(Connection h2)
	{
		OracleStubSession session = new OracleStubSession(h2, h2, null, null);
		session.proxy = (Connection)Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class}, session);
		return session.proxy;
	}

	private Object wrap(Class<?> type, Object statement, String block)
	{
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new OracleStubSession(h2, statement, block, proxy));
	}

	@Override
	public Object invoke(Object self, Method method, Object[] args) throws Throwable
	{
		String name = method.getName();
		if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
		if (target == null) return invokeBlock(name, args);
		if (target == h2)
		{
			if (name.equals("prepareCall") && BLOCK.matcher((String)args[0]).matches())
				return wrap(method.getReturnType(), null, (String)args[0]);
			if (name.startsWith("prepare")) args[0] = translate((String)args[0]);
			if (name.startsWith("prepare") || name.equals("createStatement"))
				return wrap(method.getReturnType(), invokeTarget(method, args), null);
		}
		else if (name.equals("getConnection"))
		{
			return proxy;
		}
		else if (name.startsWith("execute") && args != null && args[0] instanceof String)
		{
			if (BLOCK.matcher((String)args[0]).matches())
			{
				runBlock((String)args[0], params);
				return name.equals("execute") ? (Object)false : (Object)0;
			}
			args[0] = translate((String)args[0]);
		}
		return invokeTarget(method, args);
	}

	/**
	 * Statement anonymného bloku: zbiera parametre, execute blok vykoná.
	 */
	private Object invokeBlock(String name, Object[] args) throws SQLException
	{
		if (name.startsWith("set") && args.length == 2 && args[0] instanceof Integer)
		{
			params.put((Integer)args[0], args[1]);
			return null;
		}
		if (name.equals("execute") || name.equals("executeUpdate"))
		{
			runBlock(block, params);
			return name.equals("execute") ? (Object)false : (Object)0;
		}
		if (name.equals("close") || name.equals("getResultSet")) return null;
		if (name.equals("getConnection")) return proxy;
		// Calls not handled above throw SQLFeatureNotSupportedException, including out-parameter
		// registration and getters that Oracle's callable statements support.
		throw new SQLFeatureNotSupportedException(name);
	}

	private Object invokeTarget(Method method, Object[] args) throws Throwable
	{
		try
		{
			return method.invoke(target, args);
		}
		catch (InvocationTargetException e)
		{
			Throwable cause = e.getCause();
			// Only H2's unique-key error 23505 is rewritten to ORA-00001 with error code 1. Every
			// other H2 failure passes through with H2's own codes and messages, unlike Oracle.
			if (cause instanceof SQLException && ((SQLException)cause).getErrorCode() == 23505)
				throw new SQLException("ORA-00001: unique constraint violated\n"+cause.getMessage(), "23000", 1, cause);
			throw cause;
		}
	}

	private static String translate(String sql)
	{
		Matcher m = SYS_CONTEXT.matcher(sql);
		// Userenv attributes other than current_schema are read from H2 variables named @TNG_ plus
		// the upper-cased attribute, so one never set yields null, whereas Oracle supplies its
		// userenv values itself.
		sql = m.replaceAll(r -> "current_schema".equalsIgnoreCase(r.group(1)) ? "CURRENT_SCHEMA" : "@TNG_"+r.group(1).toUpperCase());
		return PRESERVE_ROWS.matcher(sql).replaceAll("");
	}

	/**
	 * Vykoná príkazy anonymného bloku, parametre ? v poradí výskytu.
	 */
	private void runBlock(String sql, Map<Integer,Object> params) throws SQLException
	{
		Matcher b = BLOCK.matcher(sql);
		b.matches();
		int next = 1;
		for (String statement : STATEMENT_END.split(b.group(1)))
		{
			statement = statement.trim();
			if (statement.isEmpty()) continue;
			Matcher m = APPLICATION_INFO.matcher(statement);
			if (!m.matches()) m = EXECUTE_IMMEDIATE.matcher(statement);
			// A block may contain only dbms_application_info.set_module or set_client_info calls
			// and EXECUTE IMMEDIATE. Any other PL/SQL statement fails here with ORA-06550, while
			// Oracle would run it.
			if (!m.matches()) throw new SQLException("ORA-06550: PLS-00201: "+statement, "65000", 6550);
			String expressions = m.group(m.groupCount());
			Object[] values = evaluate(expressions, params, next);
			next += expressions.replaceAll("'(?:[^']|'')*'", "").replaceAll("[^?]", "").length();
			if (m.groupCount() == 1) // EXECUTE IMMEDIATE má jednu skupinu, dbms_application_info dve
				execute((String)values[0]);
			else if (m.group(1).equalsIgnoreCase("set_module"))
			{
				setVariable("TNG_MODULE", values[0]);
				setVariable("TNG_ACTION", values[1]);
			}
			else
				setVariable("TNG_CLIENT_INFO", values[0]);
		}
	}

	/**
	 * Vyhodnotí výrazy (argumenty volania) v H2, parametre od indexu first.
	 */
	private Object[] evaluate(String expressions, Map<Integer,Object> params, int first) throws SQLException
	{
		String sql = "SELECT "+expressions.replaceAll("(?i)sys\\.dbms_assert\\.simple_sql_name\\s*\\(", "PUBLIC.SIMPLE_SQL_NAME(")+" FROM DUAL";
		try (PreparedStatement ps = h2.prepareStatement(sql))
		{
			for (int i = 1; i <= ps.getParameterMetaData().getParameterCount(); i++)
				ps.setObject(i, params.get(first+i-1));
			ResultSet rs = ps.executeQuery();
			rs.next();
			Object[] values = new Object[rs.getMetaData().getColumnCount()];
			for (int i = 0; i < values.length; i++)
				values[i] = rs.getObject(i+1);
			return values;
		}
	}

	private void setVariable(String name, Object value) throws SQLException
	{
		try (PreparedStatement ps = h2.prepareStatement("SET @"+name+" = ?"))
		{
			ps.setObject(1, value);
			ps.execute();
		}
	}

	/**
	 * EXECUTE IMMEDIATE: ALTER SESSION SET CURRENT_SCHEMA prepne schému session,
	 * NLS nastavenia toho istého príkazu sa neuplatnia (H2 ich nemá).
	 */
	private void execute(String sql) throws SQLException
	{
		Matcher m = CURRENT_SCHEMA.matcher(sql);
		if (m.matches())
		{
			setSchema(h2, m.group(1));
			return;
		}
		try (Statement st = h2.createStatement())
		{
			st.execute(translate(sql));
		}
	}

	static void setSchema(Connection h2, String schema) throws SQLException
	{
		try (Statement st = h2.createStatement())
		{
			st.execute("SET SCHEMA "+schema);
			st.execute("SET SCHEMA_SEARCH_PATH "+schema+", PUBLIC");
		}
	}
}
