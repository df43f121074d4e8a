/*
 * Tests TngConnection against the stub driver on the CONN service. setUp opens the shared conn,
 * loads the schema and adds POLOZKY with two committed rows, and tearDown closes it. Tests open
 * more connections to check the session, transactions, schemas and statement handles, and roll
 * back what they change, so rows 1 'jeden' and 2 'dva' hold for every test. expectSqlError relies
 * on TngExceptionSql putting the SQL text into its message.
 */
package tangram.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tangram.TngTestSupport;
import tangram.exception.TngExceptionSql;

public class TngConnectionTest
{
   private static TngConnection conn;

   @BeforeClass
   public static void setUp() throws Exception
   {
      conn = TngTestSupport.connect("CONN");
      TngTestSupport.loadSchema(conn);
      conn.exec("CREATE TABLE POLOZKY (ID NUMBER PRIMARY KEY, NAZOV VARCHAR2(50))");
      conn.exec("INSERT INTO POLOZKY VALUES (1, 'jeden')");
      conn.exec("INSERT INTO POLOZKY VALUES (2, 'dva')");
      // Committed, so the other connections opened by tests can see both rows.
      conn.commit();
   }

   @AfterClass
   public static void tearDown()
   {
      conn.close();
   }

   private static void expectSqlError(String sql, TngSqlCall call)
   {
      try
      {
         // fail throws AssertionError, which is an Error and not an Exception, so it passes both
         // catches below.
         call.run();
         fail("chýba výnimka");
      }
      catch (TngExceptionSql e)
      {
         assertTrue(e.getMessage(), e.getMessage().contains(sql));
      }
      catch (Exception e)
      {
         // Any other exception fails the test with that exception kept as the cause.
         throw new AssertionError(e);
      }
   }

   /**
    * Unlike Runnable, run may throw checked exceptions.
    */
   private interface TngSqlCall
   {
      void run() throws Exception;
   }

   @Test
   public void connectAndSession() throws Exception
   {
      TngConnection c = TngTestSupport.connect("CONN");
      assertTrue(c.isConnected());
      assertEquals("TNG", c.getUserConnected());
      assertEquals("TNG", c.getSchemaConnected());
      // The module of the session is expected to equal TngUtilities.application.
      assertEquals("Tangram", c.queryObject("select sys_context('userenv','module') from dual"));
      c.close();
      assertFalse(c.isConnected());

      // kontrola pripojenia beží počas pripojenia ľahkým dotazom
      TngConnectionChecker.DEF_PERIOD = 20;
      // The test relies on the checker taking its period when the connection is made: only checked
      // gets 20 ms, and the period goes back to 300000 ms (5 × 60 × 1000). After 200 ms, the last
      // handle info must be the light check query.
      TngConnection checked = TngTestSupport.connect("CONN");
      TngConnectionChecker.DEF_PERIOD = 5 * 60 * 1000;
      Thread.sleep(200);
      assertTrue(checked.getHandlesInfo().endsWith("select 1 from dual"));
      checked.close();

      TngConnection wrong = TngTestSupport.connection("CONN", "TNG", "zle");
      try
      {
         wrong.connect();
         fail("prihlásenie so zlým heslom");
      }
      catch (TngExceptionSql e)
      {
         // A wrong password must give a TngExceptionSql that isErrorLogin recognizes and must
         // leave the connection closed.
         assertTrue(TngConnection.isErrorLogin(e));
      }
      assertFalse(wrong.isConnected());
   }

   @Test
   public void commandsAndQueries() throws Exception
   {
      assertEquals("jeden", conn.queryObject("SELECT NAZOV FROM POLOZKY WHERE ID=1"));
      // No row gives null from queryObject and from queryObjects alike.
      assertNull(conn.queryObject("SELECT NAZOV FROM POLOZKY WHERE ID=9"));
      assertEquals(2, conn.queryInt("SELECT count(*) FROM POLOZKY"));
      assertArrayEquals(new Object[] {"dva", "2"}, conn.queryObjects("SELECT NAZOV, to_char(ID) FROM POLOZKY WHERE ID=2"));
      assertNull(conn.queryObjects("SELECT NAZOV, ID FROM POLOZKY WHERE ID=9"));
      assertEquals(Arrays.asList("dva", "jeden"), conn.queryRows("SELECT NAZOV FROM POLOZKY ORDER BY NAZOV"));
      List<Object> list = new ArrayList<Object>(Arrays.asList("nula"));
      // addQueryRows appends after the items already in the list.
      conn.addQueryRows(list, "SELECT NAZOV FROM POLOZKY ORDER BY ID");
      assertEquals(Arrays.asList("nula", "jeden", "dva"), list);

      conn.exec("UPDATE POLOZKY SET NAZOV='jedna' WHERE ID=1");
      assertEquals("jedna", conn.queryObject("SELECT NAZOV FROM POLOZKY WHERE ID=1"));
      // The update was not committed, so rollback undoes it for later tests.
      conn.rollback();
      expectSqlError("NEEXISTUJE", () -> conn.queryObject("SELECT * FROM NEEXISTUJE"));
   }

   @Test
   public void beforeConnectNoConnection()
   {
      // Never connected, so each path, from exec to execStatement, must fail with NO_CONNECTION in
      // the message.
      TngConnection c = TngTestSupport.connection("CONN", "TNG", "heslo");
      expectSqlError(TngConnection.NO_CONNECTION, () -> c.exec("DELETE FROM POLOZKY"));
      expectSqlError(TngConnection.NO_CONNECTION, () -> c.queryObject("SELECT 1 FROM dual"));
      expectSqlError(TngConnection.NO_CONNECTION, () -> c.queryObjects("SELECT 1 FROM dual"));
      expectSqlError(TngConnection.NO_CONNECTION, () -> c.queryRows("SELECT 1 FROM dual"));
      expectSqlError(TngConnection.NO_CONNECTION, () -> c.prepareStatement("SELECT 1 FROM dual"));
      expectSqlError(TngConnection.NO_CONNECTION, () -> c.callableStatement("SELECT 1 FROM dual"));
      expectSqlError(TngConnection.NO_CONNECTION, () -> c.execStatement("SELECT 1 FROM dual"));
   }

   @Test
   public void wetFormsShowError() throws Exception
   {
      // The Wet variants show the error in a dialog instead of throwing: execWet returns false and
      // the queries return null. answer starts first so it is polling when the dialog appears.
      CompletableFuture<String> shown = TngTestSupport.answer("OK");
      assertFalse(conn.execWet("DELETE FROM NEEXISTUJE"));
      assertTrue(shown.get().contains("DELETE FROM NEEXISTUJE"));
      shown = TngTestSupport.answer("OK");
      assertNull(conn.queryObjectWet("SELECT * FROM NEEXISTUJE"));
      assertTrue(shown.get().contains("SELECT * FROM NEEXISTUJE"));
      shown = TngTestSupport.answer("OK");
      assertNull(conn.queryObjectsWet("SELECT * FROM NEEXISTUJE2"));
      assertTrue(shown.get().contains("NEEXISTUJE2"));
      assertTrue(conn.execWet("UPDATE POLOZKY SET NAZOV=NAZOV"));
   }

   @Test
   public void statementHandles() throws Exception
   {
      String sql = "SELECT NAZOV FROM POLOZKY WHERE ID=?";
      PreparedStatement ps = conn.prepareStatement(sql);
      // A prepared statement is registered as a handle with its SQL until it is closed.
      assertTrue(conn.hasHandles());
      assertEquals(sql, conn.getSql(ps));
      assertTrue(conn.getHandlesInfo().contains("prepared (no resultset)\n" + sql));
      ps.setInt(1, 1);
      ResultSet rs = conn.executeQuery(ps);
      assertTrue(rs.next());
      assertEquals("jeden", rs.getString(1));
      // Once a row is read, the handle info reports the current row.
      assertTrue(conn.getHandlesInfo().contains("(current resultset row: 1)"));
      conn.close(ps);
      assertFalse(conn.hasHandles());
      // A closed statement is no longer registered, so getSql returns the unregistered text.
      assertEquals(Nat.x("Nezaregistrovaný SQL príkaz"), conn.getSql(ps));

      String insert = "INSERT INTO POLOZKY VALUES (?, 'znova')";
      PreparedStatement dup = conn.prepareStatement(insert);
      dup.setInt(1, 1);
      // Inserting key 1 again fails, and the message carries the insert SQL.
      expectSqlError(insert, () -> conn.executeUpdate(dup));
      conn.close(dup);

      CallableStatement cs = conn.callableStatement(sql);
      cs.setInt(1, 2);
      rs = conn.executeQuery(cs);
      assertTrue(rs.next());
      assertEquals("dva", rs.getString(1));
      conn.close(cs);

      Statement st = conn.execStatement("SELECT count(*) FROM POLOZKY");
      assertTrue(st.getResultSet().next());
      // Reusing st runs new SQL on it, and the registered SQL is replaced.
      conn.execStatement(st, "SELECT 5 FROM dual");
      assertEquals("SELECT 5 FROM dual", conn.getSql(st));
      TngConnection other = TngTestSupport.connect("CONN");
      Statement foreign = other.execStatement("SELECT 1 FROM dual");
      // A statement owned by another connection is refused, and the message holds the SQL that was
      // asked for.
      expectSqlError("SELECT 2 FROM dual", () -> conn.execStatement(foreign, "SELECT 2 FROM dual"));
      expectSqlError("SELECT * FROM NEEXISTUJE", () -> conn.execStatement("SELECT * FROM NEEXISTUJE"));
      conn.close(st);
      assertFalse(conn.hasHandles());

      // foreign is still open, so closing other shows a dialog listing handles that were left
      // open, and other still ends disconnected.
      CompletableFuture<String> shown = TngTestSupport.answer("OK");
      other.close();
      assertTrue(shown.get().contains(Nat.x("Neodpojené SQL handly:")));
      assertFalse(other.isConnected());
   }

   @Test
   public void transactionsAndAutocommit() throws Exception
   {
      TngConnection reader = TngTestSupport.connect("CONN");
      conn.exec("INSERT INTO POLOZKY VALUES (10, 'desat')");
      // The reader session does not see the insert before commit; after rollback and a new insert
      // with commit, it does.
      assertNull(reader.queryObject("SELECT NAZOV FROM POLOZKY WHERE ID=10"));
      conn.rollback();
      assertNull(conn.queryObject("SELECT NAZOV FROM POLOZKY WHERE ID=10"));
      conn.exec("INSERT INTO POLOZKY VALUES (10, 'desat')");
      conn.commit();
      assertEquals("desat", reader.queryObject("SELECT NAZOV FROM POLOZKY WHERE ID=10"));

      TngConnection auto = TngTestSupport.connection("CONN", "TNG", "heslo");
      // Autocommit is set before connect; the delete is then visible to reader without any commit.
      auto.setAutoCommit(true);
      auto.connect();
      auto.exec("DELETE FROM POLOZKY WHERE ID=10");
      assertNull(reader.queryObject("SELECT NAZOV FROM POLOZKY WHERE ID=10"));
      auto.close();
      reader.close();
   }

   @Test
   public void schemas() throws Exception
   {
      TngConnection c = TngTestSupport.connect("CONN");
      c.exec("CREATE SCHEMA INY");
      c.changeSchema("INY");
      assertEquals("INY", c.getSchemaConnected());
      assertEquals("INY.TNGVAR", c.schemaTable("TNGVAR"));
      // A new schema counts as empty until the program tables are loaded into it.
      assertTrue(c.isSchemaEmpty());
      TngTestSupport.loadSchema(c);
      assertFalse(c.isSchemaEmpty());
      List<String> names = new ArrayList<String>();
      c.readSchemas(c, names);
      assertEquals(Arrays.asList("INY", "TNG"), names);
      // A name that isn't a simple SQL name is refused, and the error mentions simple_sql_name.
      expectSqlError("simple_sql_name", () -> c.changeSchema("INY; DROP"));

      // An empty name returns to the schema of the logged-in user.
      c.changeSchema("");
      assertEquals("TNG", c.getSchemaConnected());
      TngConnection copy = TngConnection.copy(c);
      // The copy is expected to differ until its schema is set; the lower-case name then counts as
      // the same destination.
      assertFalse(copy.equalsDestination(c));
      copy.setSchema("tng");
      assertTrue(copy.equalsDestination(c));
      copy.setUser("TNG");
      copy.setPassword("heslo");
      copy.connect();
      assertEquals("jeden", copy.queryObject("SELECT NAZOV FROM POLOZKY WHERE ID=1"));
      copy.close();
      c.close();
   }

   @Test
   public void sessionInfo() throws Exception
   {
      // client_info takes the text as given, quote included, and action takes the groups while
      // module stays the program name.
      conn.setLicenceClient("Firma 'A'");
      assertEquals("Firma 'A'", conn.queryObject("select sys_context('userenv','client_info') from dual"));
      conn.setLicenceGroups("UCT,MZD");
      assertEquals("Tangram", conn.queryObject("select sys_context('userenv','module') from dual"));
      assertEquals("UCT,MZD", conn.queryObject("select sys_context('userenv','action') from dual"));
   }

   @Test
   public void sharedVariables() throws Exception
   {
      conn.saveToTngvar("obdobie", "2025");
      // Saving the same key again overwrites the value.
      conn.saveToTngvar("obdobie", "2026");
      assertEquals("2026", conn.loadFromTngvar("obdobie"));
      // User values are kept apart from shared ones, so each key ends with two rows. A missing key
      // gives the supplied default, and rollback discards all of it.
      assertNull(conn.loadFromTngvarUser("obdobie"));
      conn.saveToTngvarUser("obdobie", "12/2026");
      assertEquals("12/2026", conn.loadFromTngvarUser("obdobie"));
      assertEquals("2026", conn.loadFromTngvar("obdobie"));
      assertEquals("predvolené", conn.loadFromTngvarUser("nie je", "predvolené"));
      assertEquals(2, conn.queryInt("SELECT count(*) FROM TNGVAR WHERE kluc='obdobie'"));
      conn.rollback();
   }

   @Test
   public void temporaryTables() throws Exception
   {
      String table = conn.createTempTablename();
      // Names are the connected schema, a prefix, 8 digits and 4 capital letters.
      assertTrue(table, table.matches("TNG\\.TMP__\\d{8}[A-Z]{4}"));
      assertTrue(conn.createTempIndexname().matches("TNG\\.TMPIDX__\\d{8}[A-Z]{4}"));
      conn.createTempTable(table, "AS SELECT ID, NAZOV FROM POLOZKY");
      assertEquals(2, conn.queryInt("SELECT count(*) FROM " + table));
      conn.dropTempTable(table);
      // After the drop, the error names the table.
      expectSqlError(table, () -> conn.queryInt("SELECT count(*) FROM " + table));
   }

   @Test
   public void sqlTextHelpers() throws Exception
   {
      // A trailing * drops the $ anchor and a leading * drops ^. Dots and parentheses are escaped
      // and quotes doubled: "a*b.c'd" becomes ^ a .* b \. c '' d $. Empty or null input gives
      // null.
      assertEquals("regexp_like(NAZOV,'^je')", TngConnection.simpleRegexp("NAZOV", "je*"));
      assertEquals(Arrays.asList("jeden"), conn.queryRows("SELECT NAZOV FROM POLOZKY WHERE " + TngConnection.simpleRegexp("NAZOV", "je*")));
      assertEquals("^a.*b\\.c''d$", TngConnection.simpleRegexp("a*b.c'd"));
      assertEquals("x\\(\\)$", TngConnection.simpleRegexp("*x()"));
      assertNull(TngConnection.simpleRegexp("NAZOV", ""));
      assertNull(TngConnection.simpleRegexp(null));

      // Each * becomes %, while literal % and _ get a backslash and quotes are doubled: "50%_a'b*"
      // becomes 50\%\_a''b%. The escape clause makes 'a_b' match a\_% only through a literal
      // underscore.
      assertEquals("NAZOV like '%va' escape '\\'", TngConnection.simpleLike("NAZOV", "*va"));
      assertEquals(Arrays.asList("dva"), conn.queryRows("SELECT NAZOV FROM POLOZKY WHERE " + TngConnection.simpleLike("NAZOV", "*va")));
      assertEquals(1, conn.queryInt("SELECT count(*) FROM DUAL WHERE " + TngConnection.simpleLike("'a_b'", "a_*")));
      assertEquals("50\\%\\_a''b%", TngConnection.simpleLike("50%_a'b*"));
      assertEquals("%", TngConnection.simpleLike("*"));
      assertNull(TngConnection.simpleLike("NAZOV", null));

      // A date becomes a quoted day.month.year literal, and null becomes the NULL keyword.
      assertEquals("'11.12.2026'", conn.dateToSql(new GregorianCalendar(2026, 11, 11, 10, 30).getTime()));
      assertEquals("NULL", conn.dateToSql(null));
      String xx = TngConnection.getNewXx();
      // Expected shape: 9 digits then 7 capital letters.
      assertTrue(xx, xx.matches("\\d{9}[A-Z]{7}"));

      // Plain JDBC calls throw SQLException; isUniqueViolation must accept only the duplicate-key
      // case.
      PreparedStatement ps = conn.prepareStatement("INSERT INTO POLOZKY VALUES (1, 'znova')");
      try
      {
         ps.executeUpdate();
         fail("duplicitný kľúč");
      }
      catch (SQLException e)
      {
         assertTrue(TngConnection.isUniqueViolation(e));
      }
      try
      {
         ps.executeQuery("SELECT * FROM NEEXISTUJE");
         fail("neexistujúca tabuľka");
      }
      catch (SQLException e)
      {
         assertFalse(TngConnection.isUniqueViolation(e));
      }
      conn.close(ps);
   }

   @Test
   public void defaultDriverReachesOracle() throws Exception
   {
      int port;
      // The port is free once the socket closes, so nothing listens there.
      try (ServerSocket socket = new ServerSocket(0))
      {
         port = socket.getLocalPort();
      }
      // No driver is set, so the default driver is used; the test expects its error code in the
      // message.
      TngConnection c = new TngConnection();
      c.setPort(port);
      c.setUser("TNG");
      c.setPassword("heslo");
      try
      {
         c.connect();
         fail("na porte nič nepočúva");
      }
      catch (TngExceptionSql e)
      {
         assertTrue(e.getMessage(), e.getMessage().contains("ORA-12541"));
      }
   }
}
