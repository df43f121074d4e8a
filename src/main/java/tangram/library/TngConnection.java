package tangram.library;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import tangram.exception.TngExceptionSql;
import tangram.swing.TngSwing;

/**
 * <pre>
 * Vytvorenie pripojenia na SQL databázu.
 * Eviduje SQL handly a zatvára ich pri zatvorení pripojenia.
 * </pre>
 */
public class TngConnection
{
	/**
	 * These defaults are copied into each instance when it is created; changing them later does
	 * not affect existing instances.
	 */
	public static String DEF_DRIVER        = "oracle.jdbc.OracleDriver";
	public static String DEF_TYPE          = "thin";
	public static String DEF_HOST          = "localhost";
	public static String DEF_SERVER        = "dedicated"; // "shared"
	public static String DEF_SERVICE       = "XE";
	public static String DEF_PROTOCOL      = "tcp";
	public static String DEF_SCHEMA        = null;
	public static String DEF_USER          = null;
	public static int    DEF_PORT          = 1521;
	public static int    DEF_LOGIN_TIMEOUT = 0;           //sekundy, 0=nekonecno
	public static boolean DEF_AUTOCOMMIT = false;

	private String driver        = DEF_DRIVER;        // "oracle.jdbc.OracleDriver" nemuze byt null
	private String type          = DEF_TYPE;          // "thin"
	private String host          = DEF_HOST;          // "localhost" nemuze byt null
	private String server        = DEF_SERVER;        // "dedicated"
	private String service       = DEF_SERVICE;       // "XE" nemuze byt null
	private String protocol      = DEF_PROTOCOL;      // "tcp" nemuze byt null
	private int    port          = DEF_PORT;          // 1521
	private int    loginTimeout  = DEF_LOGIN_TIMEOUT; // sekundy
	private boolean autocommit   = DEF_AUTOCOMMIT;

    private String schema = DEF_SCHEMA;
	private String user = DEF_USER;
    private String password;

	private Connection connection;
    
	/**
	 * Pairs a registered statement with a label and its last SQL text, used in error messages and
	 * in the leftover-handle report.
	 */
	private class Handle {
        public Statement st;
        public String    sql;
        public String    name;
        public Handle(Statement st, String name)
        {
            this.st = st;
            this.name = name;
            this.sql = null;
        }
        public Handle(Statement st, String name, String sql)
        {
            this.st = st;
            this.name = name;
            this.sql = sql;
        }
        /**
         * Zero stands for no statement, no result set or an error, and getHandlesInfo prints it as
         * "no resultset".
         */
        public int getResulsetRow()
        {
            if (st == null) return 0;
            try
            {
                ResultSet res = st.getResultSet();
                if (res == null) return 0;
                return res.getRow();
            }
            catch (Exception e)
            {
                TngUtilities.exceptionLog(e);
                return 0;
            }
        }
    }
    private Handle ihandle;
    private Vector<Handle> handles = new Vector<TngConnection.Handle>();
    
    /**
     *  Sprava: SQL pripojenie este neexistuje
     */
    public final static String NO_CONNECTION = Nat.x("Pripojenie na SQL server ešte nebolo urobené");

	public void setUser(String user) {this.user=user;}
	public String getUser() {return user;}
	public String getUserConnected() throws TngExceptionSql {return (String)queryObject("select USER from dual");}
	public String getSchemaConnected() throws TngExceptionSql {return (String)queryObject("select sys_context('userenv','current_schema') from dual");}
	public void setPassword(String password) {this.password=password;}
	public String getPassword() {return password;}
    public void setSchema(String schema) {this.schema=schema;}
    public String getSchema() {return this.schema;}
    public void setHost(String host) {this.host=host;}
    public String getHost() {return host;}
	public void setPort(int port) {this.port=port;}
	public int getPort() {return port;}
	public void setLoginTimeout(int loginTimeout) {this.loginTimeout=loginTimeout;}
	public int getLoginTimeout() {return loginTimeout;}
    public void setProtocol(String protocol) {this.protocol=protocol;}
    public String getProtocol() {return protocol;}
    public void setServer(String server) {this.server=server;}
    public String getServer() {return server;}
    public void setService(String service) {this.service=service;}
    public String getService() {return service;}
    public void setDriver(String driver) {this.driver=driver;}
    public String getDriver() {return driver;}
    public void setType(String type) {this.type=type;}
    public String getType() {return type;}
    public void setAutoCommit(boolean autocommit) {this.autocommit=autocommit;} 
    public boolean getAutoCommit() {return autocommit;}
    
    /**
     * Host, service and protocol must not be null, otherwise the descriptor would contain the text
     * "null".
     */
    private String getURL()
    {
    	//DESCRIPTION=(ADDRESS=(PROTOCOL=tcp)(HOST=localhost)(PORT=1521))(CONNECT_DATA=(SERVICE_NAME=XE)(SERVER=shared))
    	String url = "jdbc:oracle:"+type+":@\n"+
    		"(DESCRIPTION=\n"+
    		"(ADDRESS=(PROTOCOL="+protocol+")(HOST="+host+")(PORT="+port+"))\n"+
    		"(CONNECT_DATA=(SERVICE_NAME="+service+")(SERVER="+server+"))\n"+
    		")";
    	return url;
    }
    
	public Connection getConnection() {return connection;}

	/**
	 * Vráti kópiu pripojenia, kópiuje len údaje pre vytvorenie pripojenia.
	 */
	public static TngConnection copy(TngConnection sourceConn) throws Exception
	{
		// The copy has no open connection and keeps the default schema and user. Credentials must
		// be set before connect, because Properties rejects null values.
		TngConnection targetConn = new TngConnection();
		targetConn.driver = sourceConn.driver;
		targetConn.type = sourceConn.type;
		targetConn.host = sourceConn.host;
		targetConn.server = sourceConn.server;
		targetConn.service = sourceConn.service;
		targetConn.protocol = sourceConn.protocol;
		targetConn.port = sourceConn.port;
		targetConn.loginTimeout = sourceConn.loginTimeout;
		targetConn.autocommit = sourceConn.autocommit;
		// neposiela schema, user, password
		return targetConn;
	}

	/**
	 * Port, protocol, user and password are ignored. Host and service compare case-insensitively,
	 * and a null schema matches only a null schema.
	 */
	public boolean equalsDestination(TngConnection other)
	{
		if (other == null) return false;
		if (!host.equalsIgnoreCase(other.host)) return false;
		if (!service.equalsIgnoreCase(other.service)) return false;
		if (schema == null ? other.schema != null : !schema.equalsIgnoreCase(other.schema)) return false;
		return true;
	}

	/**
	 * Otvorí pripojenie na databázový server.
	 * Pri probléme vyhodí výnimku.
	 */
	public synchronized void connect() throws TngExceptionSql
	{
		// Reconnecting first closes the old connection, which reports leftover handles and stops
		// the checker.
		if (connection != null) close();

		try
		{
			Class.forName(driver);
			String url = getURL();

			Driver drv = DriverManager.getDriver(url);
			
			// Requires driver 11.2 or newer. Driver 11.1 and 10.x are rejected, while 11.2 and
			// every 12 or later pass.
			if (drv.getMajorVersion()<11
			||  drv.getMajorVersion()==11 && drv.getMinorVersion()<2)
				throw new TngExceptionSql(Nat.x("Verzia ORACLE JDBC drivera je %1.%2, požaduje sa verzia minimálne %3",drv.getMajorVersion(),drv.getMinorVersion(),"11.2"),"JDBC driver");

			// DriverManager's login timeout is JVM-wide, so it also applies to other DriverManager
			// connections opened afterwards.
			DriverManager.setLoginTimeout(loginTimeout); // sekundy
			Properties prop = new Properties();
			prop.setProperty("oracle.jdbc.mapDateToTimestamp", "true");
			prop.setProperty("oracle.jdbc.J2EE13Compliant", "true");
			prop.setProperty("user", user);
			prop.setProperty("password", password);
			connection = DriverManager.getConnection(url,prop);
		
			connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			connection.setHoldability(ResultSet.HOLD_CURSORS_OVER_COMMIT);
			connection.setAutoCommit(autocommit);
		
			// This is the internal statement shared by exec, queryObject, queryObjects and
			// addQueryRows. Registering it first keeps it at index 0 of handles.
			Statement st = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			ihandle = new Handle(st,"internal");
			handles.add(ihandle);
		
			// A fetch size of one suits queryObject and queryObjects, which read only the first
			// row.
			st.setFetchSize(1);
			setSession(st);
			
			// The checker is started only after the session setup has succeeded.
			connectionCheckerStart();
		}
		catch (Exception e)
		{
			throw new TngExceptionSql(e,"connect");
		}
	}

	/**
	 *  Ak objekt riešiaci pripojenie existuje a je pripojený.
	 */
	public boolean isConnected()
	{
		if (connection == null) return false;
		try
		{
			return !connection.isClosed();
		}
		catch (Throwable e)
		{
			return false;
		}
	}

	/**
	 *  Detekcia error number porušenia unikatnosti.
	 */
	public static boolean isUniqueViolation(SQLException e)
	{
		// Oracle error code 1 is ORA-00001, unique constraint violated.
		return e.getErrorCode()==1;
	}

	public static boolean isErrorLogin(Exception e)
	{		
		String h = e.getMessage();
		if (h==null) return false;
		// Matched in the message text rather than by error code, so any exception whose message
		// carries ORA-01017 (invalid username or password) is recognised.
		return h.indexOf("ORA-01017:")>=0;
	}

	/**
	 *  Nastaví prostredie session (modul, schéma, NLS formáty).
	 */
	private void setSession(Statement st) throws TngExceptionSql
	{
		// The module is cut to 48 characters here and in setLicenceGroups, the action to 32 and
		// the client info to 64.
		String module = TngUtilities.strLeft(TngUtilities.application,48);
		// An empty schema falls back to the login name, so schema and user must not both be null.
		String schemaInit = (schema != null && !schema.isEmpty()) ? schema : this.user;
		// Only the text before the first space is used, e.g. "APP extra" becomes "APP". A leading
		// space leaves the value unchanged, since only p > 0 cuts.
		int p = schemaInit.indexOf(' ');
		if (p > 0) schemaInit = schemaInit.substring(0,p);
		StringBuilder h = new StringBuilder();
		h.append("BEGIN");
		h.append("\ndbms_application_info.set_module(?,null);");
		h.append("\nEXECUTE IMMEDIATE '");
		// ALTER SESSION takes no bind values, so the bound schema name is checked by
		// dbms_assert.simple_sql_name and concatenated into dynamic SQL. The quotes below are
		// doubled because the whole ALTER text sits inside a PL/SQL string literal.
		h.append("ALTER SESSION SET CURRENT_SCHEMA='||sys.dbms_assert.simple_sql_name(?)||'");
		h.append(" NLS_DATE_FORMAT=''dd.mm.yyyy hh24:mi:ss''");
		h.append(" NLS_TIMESTAMP_FORMAT=''dd.mm.yyyy hh24:mi:ss''");
		// BINARY_AI makes linguistic sorting case- and accent-insensitive, while NLS_COMP BINARY
		// keeps comparisons binary.
		h.append(" NLS_SORT=''BINARY_AI''");
		h.append(" NLS_COMP=''BINARY''"); 
		// The decimal separator is a point and the group separator a comma for number-to-text
		// conversions in this session.
		h.append(" NLS_NUMERIC_CHARACTERS=''.,''");
		h.append("';");
		h.append("\nEND;");
		String sql = h.toString();
		CallableStatement cs = null;
		try
		{
			// This is prepared directly on the connection rather than through callableStatement,
			// so it is never registered as a handle and is closed here in finally.
			cs = st.getConnection().prepareCall(sql);
			cs.setString(1, module);
			cs.setString(2, schemaInit);
			cs.execute();
		}
		catch (Throwable e)
		{
			throw new TngExceptionSql(e,sql);
		}
		finally
		{
			if (cs != null) try {cs.close();} catch (Exception e) {TngUtilities.exceptionLog(e);}
		}
	}
	
	public void setLicenceClient(String client)
	{
		try
		{
			String client_info = TngUtilities.strLeft(client,64);
			// Quotes are doubled because the value is concatenated into a PL/SQL literal.
			if (client_info != null) client_info = client_info.replace("'", "''");
			exec("begin dbms_application_info.set_client_info('"+client_info+"'); end;");
		}
		catch (Throwable e)
		{
			TngUtilities.exceptionLog(e);
		}
	}

	public void setLicenceGroups(String licencegroups)
	{
		try
		{
			String module = TngUtilities.strLeft(TngUtilities.application,48);
			String action = TngUtilities.strLeft(licencegroups,32);
			if (action != null) action = action.replace("'", "''");
			exec("begin dbms_application_info.set_module('"+module+"','"+action+"'); end;");
		}
		catch (Throwable e)
		{
			TngUtilities.exceptionLog(e);
		}
	}

	/**
	 * Zmení aktuálnu schému session.
	 * Prázdna schéma znamená schému prihláseného užívateľa.
	 */
	public void changeSchema(String schema) throws TngExceptionSql
	{
		// An empty schema means the logged-in user's own schema, read from the server.
		if (schema == null || schema.length() == 0) schema = getUserConnected();
		String sql = "begin execute immediate 'alter session set CURRENT_SCHEMA='||sys.dbms_assert.simple_sql_name(?); end;";
		CallableStatement cs = callableStatement(sql);
		try
		{
			cs.setString(1, schema);
			cs.execute();
		}
		catch (Exception e)
		{
			throw new TngExceptionSql(e, sql);
		}
		finally
		{
			close(cs);
		}
		// The field changes only after the server has accepted the switch.
		this.schema = schema;
	}
	
	/**
	 * Naplní zoznam owner-ov schém obsahujúcich tabuľku VERZIE.
	 */
	public void readSchemas(TngConnection connection, List<String> names) throws TngExceptionSql
	{
		// Queries through the given connection, not this one. The list is cleared first, so
		// afterwards it holds only owners of a VERZIE table, sorted.
		names.clear();
		connection.addQueryRows(names,
			"SELECT owner FROM all_tables WHERE table_name='VERZIE' ORDER BY owner");
	}
	
	public boolean isSchemaEmpty() throws Exception
	{
		// Counts tables in the session's current schema, which may differ from the schema field.
		int count = queryInt("SELECT count(*) FROM all_tables WHERE owner=sys_context('userenv','current_schema')");
		return count == 0;
	}
	
	public boolean hasHandles()
	{
		// The internal handle registered by connect is always the first entry, so more than one
		// entry means a caller left a statement open.
		return handles.size()>1;
	}

	/**
	 *  Zatvorí pripojenie na databázový server.
	 *  Ak ostali neodpojené SQL handly, zobrazí ich zoznam.
	 */
	public synchronized void close()
	{
		// Only handles beyond the internal one are reported, and the connection is closed
		// regardless.
		if (handles.size()>1)
			TngSwing.exceptionShow(new Exception(Nat.x("Neodpojené SQL handly:")+"\n"+getHandlesInfo()));
		closeSilent();
        connectionCheckerStop();
	}

	/**
	 * Zatvorí pripojenie na databázový server a zvyšné handly.
	 * Chyby len zaloguje.
	 */
	public synchronized void closeSilent()
	{
		closeHandles();
		if (connection == null) return;
		try {connection.close();} catch(Exception e)	{TngUtilities.exceptionLog(e);}
		connection = null;
	}
	
	/**
	 * Ukončí transakciu na databázovom serveri.
	 * Pri probléme vyhodí výnimku.
	 */
	public synchronized void commit() throws TngExceptionSql
	{
		if (connection == null) return;
		try {connection.commit();} catch(Exception e) {throw new TngExceptionSql(e,"commit");}
	}

	/**
	 * Zruší transakciu na databázovom serveri.
	 * Pri probléme zobrazí chybu.
	 */
	public synchronized void rollback()
	{
		if (connection == null) return;
		try {connection.rollback();} catch(Exception e) {TngSwing.exceptionShow(e);}
	}

	/**
	 * <pre>
	 * Vykoná SQL príkaz.
	 * Pri chybe zobrazí správu o chybe a vráti false.
	 * </pre>
	 */
	public boolean execWet(String sql)
	{
		try
		{
			exec(sql);
		}
		catch (Exception e)
		{
			showErrorWet(e);
			return false;
		}
		return true;
	}

	/**
	 * Vykoná SQL príkaz.
	 * Uloží SQL príkaz do interného handlu.
	 * Pri chybe vyhodí výnimku.
	 */
	public synchronized void exec(String sql) throws TngExceptionSql
	{
		if (ihandle==null) throw new TngExceptionSql(NO_CONNECTION, sql);
		
		ResultSet res;
		// Stored before running, so getHandlesInfo shows the statement even if execution fails.
		ihandle.sql = sql;
		try
		{
			ihandle.st.execute(sql);
			res = ihandle.st.getResultSet();
			// Any result set is closed at once; exec discards rows.
			if (res != null) res.close();
		}
		catch (Exception e)
		{
			throw new TngExceptionSql(e,sql);
		}
	}

	public Object queryObjectWet(String sql)
	{
		try
		{
			return queryObject(sql);
		}
		catch (Exception e)
		{
			showErrorWet(e);
			return null;
		}
	}
	
	public int queryInt(String sql) throws TngExceptionSql
	{
		Object o = queryObject(sql);
		return TngUtilities.strToInt(o,0);
	}

	/**
	 * Dá dotaz na databázový server.
	 * Uloží SQL príkaz do interného handlu.
	 * Vráti prvý stĺpec prvého riadku, alebo null ak nie je žiadny riadok.
	 * Pri chybe vyhodí výnimku.
	 */
	public synchronized Object queryObject(String sql) throws TngExceptionSql
	{
		if (ihandle==null) throw new TngExceptionSql(NO_CONNECTION, sql);

		ResultSet rs = null;
		try
		{
			ihandle.sql = sql;
			rs = ihandle.st.executeQuery(sql);
			// Null means either no row or a SQL NULL in the first column.
			if (!rs.next()) return null;
			return rs.getObject(1);
		}
		catch (Exception e)
		{
			throw new TngExceptionSql(e, sql);
		}
		finally
		{
			close(rs);
		}
	}

	/**
	 * Dá dotaz na databázový server.
	 * Pri chybe zobrazí správu o chybe a vráti null.
	 * Výstup vráti do Objects.
	 */
	public Object[] queryObjectsWet(String sql)
	{
		try
		{
			return queryObjects(sql);
		}
		catch (Exception e)
		{
			showErrorWet(e);
			return null;
		}		
	}
	
	/**
	 * Dá dotaz na databázový server.
	 * Uloží SQL príkaz do interného handlu.
	 * Vráti stĺpce prvého riadku, alebo null ak nie je žiadny riadok.
	 * Pri chybe vyhodí výnimku.
	 */
	public synchronized Object[] queryObjects(String sql) throws TngExceptionSql
	{
		if (ihandle==null) throw new TngExceptionSql(NO_CONNECTION, sql);

		ResultSet rs = null;
		try
		{
			ihandle.sql = sql;
			rs = ihandle.st.executeQuery(sql);
			// Null means no row; a row of SQL NULLs gives an array of nulls instead.
			if (!rs.next()) return null;
			int columns = rs.getMetaData().getColumnCount();
			
			Object[] o = new Object[columns];
			for (int i=0; i<columns; i++)
				o[i] = rs.getObject(i+1);
			return o;
		}
		catch (Exception e)
		{
			throw new TngExceptionSql(e,sql);
		}
		finally
		{
			close(rs);
		}
	}

	/**
	 * Dá dotaz na databázový server.
	 * Pri chybe vyhodí výnimku.
	 * Výstup vráti do Vector, hodnoty prvého stĺpca všetkých riadkov.
	 */
	public Vector queryRows(String sql) throws TngExceptionSql
	{
		Vector v = new Vector(256);
		addQueryRows(v,sql);
		return v;
	}

	/**
	 * Dá dotaz na databázový server.
	 * Pri chybe vyhodí výnimku.
	 * Hodnoty prvého stĺpca všetkých riadkov pridá do zoznamu.
	 */
	public synchronized void addQueryRows(List list, String sql) throws TngExceptionSql
	{
		if (ihandle==null) throw new TngExceptionSql(NO_CONNECTION, sql);

		ResultSet rs = null;
		try
		{
			ihandle.sql = sql;
			rs = ihandle.st.executeQuery(sql);
			while (rs.next())
			{
				Object o = rs.getObject(1);
				list.add(o);
			}
		}
		catch (Exception e)
		{
			throw new TngExceptionSql(e, sql);
		}
		finally
		{
			close(rs);
		}
	}

	/**
	 *  Prepared statement (slúži na viac vykonaní spustiteľný objekt na DB).
	 *  Pri probléme vyhodí výnimku.
	 *  Po zatvorení pripojenia je handle automaticky zatvorený.
	 */
	public PreparedStatement prepareStatement(String sql) throws TngExceptionSql
	{
		if (connection==null) throw new TngExceptionSql(NO_CONNECTION, sql);
		
		try
		{
			PreparedStatement ps = connection.prepareStatement(sql);
			// Registered so that closing the connection closes it too. Callers release it with
			// close(Statement), otherwise close() lists it as a leftover handle.
			handles.add(new Handle(ps,"prepared",sql));
			return ps;
		}
		catch (Exception e)
		{
			throw new TngExceptionSql(e, sql);
		}
	}

	/**
	 *  Callable statement (slúži na volanie funkcií a procedúr v DB).
	 *  Po zatvorení pripojenia je handle automaticky zatvorený.
	 */
	public CallableStatement callableStatement(String sql) throws TngExceptionSql
	{
		if (connection==null) throw new TngExceptionSql(NO_CONNECTION, sql);
		
		try
		{
			CallableStatement ps = connection.prepareCall(sql);
			handles.add(new Handle(ps,"callable",sql));
			return ps;
		}
		catch (Exception e)
		{
			throw new TngExceptionSql(e, sql);
		}
	}

	/**
	 *  Pri chybe vyhodí výnimku s SQL textom statementu.
	 */
	public ResultSet executeQuery(PreparedStatement st) throws TngExceptionSql
	{
		try
		{
			return st.executeQuery();
		}
		catch (Exception e)
		{
			throw new TngExceptionSql(e, getSql(st));
		}		
	}

	/**
	 *  Pri chybe vyhodí výnimku s SQL textom statementu.
	 */
	public int executeUpdate(PreparedStatement st) throws TngExceptionSql
	{
		try
		{
			return st.executeUpdate();
		}
		catch (Exception e)
		{
			throw new TngExceptionSql(e, getSql(st));
		}		
	}

	/**
	 *  Pri chybe vyhodí výnimku s SQL textom statementu.
	 */
	public ResultSet executeQuery(CallableStatement st) throws TngExceptionSql
	{
		try
		{
			return st.executeQuery();
		}
		catch (Exception e)
		{
			throw new TngExceptionSql(e, getSql(st));
		}		
	}

	/**
	 *  Pri chybe vyhodí výnimku s SQL textom statementu.
	 */
	public int executeUpdate(CallableStatement st) throws TngExceptionSql
	{
		try
		{
			return st.executeUpdate();
		}
		catch (Exception e)
		{
			throw new TngExceptionSql(e, getSql(st));
		}		
	}
	
	/**
	 * <pre>
	 * Dá SQL command na databázový server a vytvorí statement.
	 * Pri probléme statement zatvorí a vyhodí výnimku.
	 * Statement nastaví na jednosmerné iterovanie.
	 * </pre>
	 */
	public Statement execStatement(String sql) throws TngExceptionSql
	{
		return execStatement(null,sql,false);
	}

	/**
	 * <pre>
	 * Dá SQL command na databázový server, pri st==null vytvorí statement.
	 * Pri probléme vytvorený statement zatvorí a vyhodí výnimku.
	 * Nový statement sa nastaví na jednosmerné iterovanie.
	 * </pre>
	 */
	public Statement execStatement(Statement st, String sql) throws TngExceptionSql
	{
		return execStatement(st,sql,false);
	}

	/**
	 * <pre>
	 * Dá SQL command na databázový server, pri st==null vytvorí statement.
	 * Pri probléme vytvorený statement zatvorí a vyhodí výnimku.
	 * Príkaz vykoná len pri zadaní SQL textu.
	 * Zadaný statement musí patriť tomuto pripojeniu.
	 * </pre>
	 */
	public Statement execStatement(Statement st, String sql, boolean scrollable) throws TngExceptionSql
	{
		if (connection==null) throw new TngExceptionSql(NO_CONNECTION, sql);

		// Only a statement created here is closed on failure. A supplied statement stays open and
		// registered.
		boolean disconnect = st==null;
		try
		{
			Handle h = null;
			int direction = scrollable? ResultSet.TYPE_SCROLL_INSENSITIVE: ResultSet.TYPE_FORWARD_ONLY;
			if (st==null)
			{
				st = connection.createStatement(direction, ResultSet.CONCUR_READ_ONLY);
			}
			else if (st.getConnection() != connection)
			{
				throw new Exception(Nat.x("SQL statement z iného pripojenia"));
			}
			else
			{
				// A supplied statement that is already registered keeps its handle and only gets
				// the new SQL text. An unregistered one gets a new "executed" handle.
				h = findHandle(st);
			}
			if (h==null)
			{
				h = new Handle(st,"executed",sql);
				handles.add(h);
			}
			else
			{
				h.sql = sql;
			}
			// With null SQL the statement is only created or registered and then returned, without
			// running anything.
			if (sql != null) st.execute(sql);
			return st;
		}
		catch (Exception e)
		{
			if (disconnect) close(st);
			throw new TngExceptionSql(e,sql);
		}
	}

	public synchronized void close(ResultSet rs)
	{
		if (rs == null) return;
		try {rs.close();} catch(Exception e) {TngUtilities.exceptionLog(e);}
	}

	public synchronized void close(Statement st)
	{
		if (st==null) return;
		Handle h = findHandle(st);
		// An unregistered statement is still closed; only the printed warning differs.
		if (h==null) System.out.println(Nat.nox("Odpájanie nezaregistrovaného SQL handlu"));

		try {st.close();} catch (Exception e) {TngUtilities.exceptionLog(e);}

		if (h!=null) handles.remove(h);
	}

	private void closeHandles()
	{
		// Always takes the last entry. close(Statement) removes that entry, which is what ends the
		// loop, so the internal handle registered first by connect is closed last.
		while (handles.size()>0)
		{
			Handle h = handles.get(handles.size()-1);
			close(h.st);
		}
	}

	private Handle findHandle(Statement st)
	{
		// Iterates over a copy, so adds and removes on the Vector cannot disturb the scan.
		Handle[] safe = handles.toArray(new Handle[0]);
		for (int i=0; i<safe.length; i++)
		{
			Handle h = safe[i];
			if (h.st == st) return h;
		}

		return null;
	}
	
	public String getSql(Statement st)
	{
		Handle h = findHandle(st);
		if (h==null) return Nat.x("Nezaregistrovaný SQL príkaz");
		return h.sql;
	}
	
	public String toString()
	{
		String h = "Server: "+host+"/"+service;
		if (autocommit) h += " (autocommit)";
		h += " User: "+user;
		if (schema != null) h += " Schema: "+schema;
		return h;
	}
	
	public String getHandlesInfo()
	{
		StringBuilder buff = new StringBuilder(512);
		buff.append(toString());
		buff.append("\n\n");
		for (int i=0; i<handles.size(); i++)
		{
			Handle h = handles.get(i);
			if (i>0) buff.append("\n\n");
			buff.append((i+1));
			buff.append(". SQL handle: ");
			buff.append(h.name);
			int r = h.getResulsetRow();
			if (r>0)
			{
				buff.append(" (current resultset row: ");
				buff.append(r);
				buff.append(")");
			}
			else
			{
				buff.append(" (no resultset)");
			}
			buff.append("\n");
			buff.append(h.sql);
		}
		return buff.toString();
	}

	protected void showErrorWet(Throwable e)
	{
		TngSwing.exceptionShow(e);		
	}

	public static String getNewXxSqlExpression()
	{
		// Hundred-thousandths of a day since 2000-01-01 as nine digits, plus seven random
		// uppercase letters, 16 characters in all. For example, 1.5 days gives "000150000".
		return "to_char((sysdate-date'2000-01-01')*100000,'fm000000000')||dbms_random.string('u',7)";
	}
	
	/**
	 * One hour before midnight UTC, i.e. midnight of 2000-01-01 at UTC+1.
	 */
	private static long JANUARY2000MILIS = 946681200000L;
	private static final String YMD_FORMAT = "yyyyMMdd";
	
	public static String getNewXx()
	{
		// Whole seconds since the base time, padded with random characters to 16 in total. For
		// example, 800000000 s gives 9 digits plus 7 random characters.
		long t = System.currentTimeMillis() - JANUARY2000MILIS;
		String h = Long.toString(t/1000);
		h += TngUtilities.randomString(16-h.length());
		return h;
	}
	
	/**
	 * Vráti regexp select, alebo null ak find je null alebo prázdny string.
	 * "abc" => "regexp_like(text,'^abc$')". Hľadá presne rovnaký text.
	 * "abc*" => "regexp_like(text,'^abc')". Text začína 'abc'.
	 * Quotes sú duplikované.
	 */
	public static String simpleRegexp(String column, String find)
	{
		if (find == null || find.length()==0) return null;
		return "regexp_like("+column+",'"+simpleRegexp(find)+"')";
	}
	
	/**
	 * Vráti like select, alebo null ak find je null alebo prázdny string.
	 * "abc" => "text like 'abc' escape '\'".
	 * Quotes sú duplikované.
	 */
	public static String simpleLike(String column, String find)
	{
		if (find == null || find.length()==0) return null;
		return column+" like '"+simpleLike(find)+"' escape '\\'";
	}

	/**
	 * Vráti regexp zo zadaného stringu, alebo null ak find je null alebo prázdny string.
	 * "abc" => "^abc$". Hľadá zhodu celého stringu.
	 * "abc*" => "^abc". Text začína 'abc'.
	 * Hviezdička vo vnútri => ".*".
	 * Quotes sú duplikované.
	 * Metaznaky sú escapované.
	 */
	public static String simpleRegexp(String find)
	{
		if (find == null || find.length()==0) return null;
		if ("*".equals(find)) return "*";
		StringBuilder regexp = new StringBuilder();
		int i = 0;
		int l = find.length();
		// A leading star drops the '^' anchor and a trailing star drops '$'. For example, "*ab*c"
		// gives "ab.*c$" and "abc" gives "^abc$".
		if (find.charAt(0)=='*')
		{
			i++;			
		}
		else
		{
			regexp.append('^');
		}
		boolean endExact = false;
		if (find.charAt(l-1)=='*')
		{
			l--;
		}
		else
		{
			endExact = true;
		}
		// Quotes are doubled because simpleRegexp(column, find) embeds the result in a SQL string
		// literal.
		for (; i<l; i++)
		{
			char c = find.charAt(i);
			if (c == '*')
				regexp.append(".*");
			else if (c == '\'')
				regexp.append("''");
			else if ("\\?.*+|^&$()[]{}".indexOf(c)>=0)
			{
				regexp.append('\\'); regexp.append(c);
			}
			else
				regexp.append(c);
		}
		if (endExact) regexp.append('$');
		return regexp.toString();
	}

	/**
	 * Vráti like vzor zo zadaného stringu, alebo null ak find je null alebo prázdny string.
	 * "abc" => "abc".
	 * "abc*" => "abc%".
	 * Quotes sú duplikované.
	 * Znaky \%_ sú escapované.
	 */
	public static String simpleLike(String find)
	{
		if (find == null || find.length()==0) return null;
		if ("*".equals(find)) return "%";
		StringBuilder pattern = new StringBuilder();
		// Backslash, percent and underscore are escaped with a backslash, matching the escape '\'
		// clause added by simpleLike(column, find). For example, "a_b*" gives "a\_b%".
		for (int i=0; i<find.length(); i++)
		{
			char c = find.charAt(i);
			if (c == '*')
				pattern.append("%");
			else if (c == '\'')
				pattern.append("''");
			else if ("\\%_".indexOf(c)>=0)
			{
				pattern.append('\\'); pattern.append(c);
			}
			else
				pattern.append(c);
		}
		return pattern.toString();
	}

	/**
	 * Uloží hodnotu premennej do spoločných globálnych premenných.
	 */
	public void saveToTngvar(String kluc, String hodnota) throws Exception
	{
		PreparedStatement st = null;
		try
		{
			// Shared variables are rows whose uzivatel is NULL. The key and value are bound twice,
			// because the ON and INSERT parts each need them, four parameters in all.
			String cmd = "MERGE INTO TNGVAR USING DUAL ON (TNGVAR.kluc=? and TNGVAR.uzivatel is null)";
			cmd += "\nWHEN MATCHED THEN UPDATE SET hodnota=?";
			cmd += "\nWHEN NOT MATCHED THEN INSERT (kluc,uzivatel,hodnota) VALUES (?,null,?)";
			st = prepareStatement(cmd);
			st.setString(1, kluc);
			st.setString(2, hodnota);
			st.setString(3, kluc);
			st.setString(4, hodnota);
			st.execute();
		}
		finally
		{
			// close deregisters the prepared handle even when execution fails.
			close(st);
		}
	}
	
	/**
	 * Uloží hodnotu premennej do globálnych premenných príslušných užívateľovi.
	 */
	public void saveToTngvarUser(String kluc, String hodnota) throws Exception
	{
		PreparedStatement st = null;
		try
		{
			// Same as saveToTngvar, but the row belongs to the session's USER.
			String cmd = "MERGE INTO TNGVAR USING DUAL ON (TNGVAR.kluc=? and TNGVAR.uzivatel=USER)";
			cmd += "\nWHEN MATCHED THEN UPDATE SET hodnota=?";
			cmd += "\nWHEN NOT MATCHED THEN INSERT (kluc,uzivatel,hodnota) VALUES (?,USER,?)";
			st = prepareStatement(cmd);
			st.setString(1, kluc);
			st.setString(2, hodnota);
			st.setString(3, kluc);
			st.setString(4, hodnota);
			st.execute();
		}
		finally
		{
			close(st);
		}
	}

	/**
	 * Vráti hodnotu premennej zo spoločných globálnych premenných, možno null.
	 */
	public String loadFromTngvar(String kluc) throws Exception
	{
		// The key is embedded as a literal, so quotes are doubled.
		String klucSql = kluc == null ? null : kluc.replace("'", "''");
		return (String)queryObject("SELECT hodnota FROM TNGVAR WHERE kluc='"+klucSql+"' and uzivatel IS NULL");
	}

	/**
	 * Vráti hodnotu premennej z globálnych premenných príslušných užívateľovi, možno null.
	 */
	public String loadFromTngvarUser(String kluc) throws Exception
	{
		String klucSql = kluc == null ? null : kluc.replace("'", "''");
		return (String)queryObject("SELECT hodnota FROM TNGVAR WHERE kluc='"+klucSql+"' and uzivatel=USER");
	}

	public String loadFromTngvarUser(String kluc, String defValue)
	{
		String value = null;
		try
		{
			value = loadFromTngvarUser(kluc);
			// A missing row and a NULL hodnota both yield defValue. Query errors are logged and
			// also yield defValue.
			if (value==null) value = defValue;
		}
		catch (Exception e)
		{
			TngUtilities.exceptionLog(e);
			value = defValue;
		}
		return value;
	}
	
	/**
	 * Vráti dátum ako SQL literál v apostrofoch, alebo NULL.
	 */
	public String dateToSql(Date date)
	{
		if (date == null) return "NULL";
		return "'"+TngUtilities.dateToStr(date)+"'"; 
	}

	/**
	 * Vráti hodnotu java.sql typu Date, ktorá zodpovedá java typu Date, alebo null.
	 */
	public java.sql.Date getSqlDate(Date date)
	{
		if (date == null) return null;
		return new java.sql.Date(date.getTime());
	}
	
	private static final SimpleDateFormat fmtYmdDate = new SimpleDateFormat(YMD_FORMAT);

	/**
	 * Vráti unikátny názov tabuľky v schéme prihláseného užívateľa.
	 */
	public String createTempTablename() throws Exception
	{
		// The name is the user's schema, "TMP__", the yyyyMMdd date and four random characters.
		return getUserConnected()+".TMP__"+TngUtilities.dateTimeToStr(System.currentTimeMillis(), fmtYmdDate)+TngUtilities.randomString(4);
	}

	/**
	 * Vráti unikátny názov indexu v schéme prihláseného užívateľa.
	 */
	public String createTempIndexname() throws Exception
	{
		return getUserConnected()+".TMPIDX__"+TngUtilities.dateTimeToStr(System.currentTimeMillis(), fmtYmdDate)+TngUtilities.randomString(4);
	}

	public void createTempTable(String tableName, String sqlSelect) throws Exception
	{		
		// ON COMMIT PRESERVE ROWS keeps the rows across commits until the session ends or the
		// table is truncated.
		exec(TngUtilities.strExt("CREATE GLOBAL TEMPORARY TABLE "+tableName+" ON COMMIT PRESERVE ROWS "," ",sqlSelect));
	}
	
	public void dropTempTable(String tableName)
	{
		try
		{
			// Oracle refuses to drop a global temporary table while a session still holds rows in
			// it, so this session's rows are truncated first.
			exec("TRUNCATE TABLE "+tableName);
			exec("DROP TABLE "+tableName);
		}
		catch (Throwable e)
		{
			TngUtilities.exceptionLog(e);
		}
	}
	
	private TngConnectionChecker connectionChecker = new TngConnectionChecker();
	
	private void connectionCheckerStart()
	{
		connectionChecker.startCheck(this);
	}

	private void connectionCheckerStop()
	{
		connectionChecker.stopCheck();
	}
	
    public String schemaTable(String table)
    {
        // Without a schema the name is returned unqualified. With schema "APP", table "T" gives
        // "APP.T".
        if (schema == null || schema.length()==0) return table;
        return schema+"."+table;
    }
}
