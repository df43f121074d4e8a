/*
 * Tests that XmlTableExport writes a table as WINDOWS-1250 XML to a writer or to a file. The tests
 * check escaped text, formatted dates, null columns left out, an optional filter, progress
 * reporting, and that a canceled progress aborts the export. setUp creates and fills DOKLADY once,
 * through a connection shared by all tests, and each test builds its parameters from prm().
 */
package tangram.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import tangram.TngTestSupport;
import tangram.exception.TngExceptionAbort;
import tangram.interfaces.TngProgressable;
import tangram.library.TngConnection;

public class XmlTableExportTest
{
   private static TngConnection conn;

   /**
    * Records the reported maximum and the sum of added values so the tests can check them;
    * canceled is what the exporter sees when it asks whether to stop.
    */
   private static class Progress implements TngProgressable
   {
      long max;
      long value;
      boolean canceled;

      @Override
      public void setProgressMax(long max)
      {
         this.max = max;
      }

      @Override
      public void addProgressValue(long value)
      {
         this.value += value;
      }

      @Override
      public boolean isProgressCanceled()
      {
         return canceled;
      }
   }

   @BeforeClass
   public static void setUp() throws Exception
   {
      conn = TngTestSupport.connect("XML");
      conn.exec("CREATE TABLE DOKLADY (ID NUMBER(5) NOT NULL, TEXT VARCHAR2(50), DATUM DATE, SUMA NUMBER(12,2))");
      // The text holds &, <, >, double quotes and a tab (chr(9)); the tests expect &amp;, &lt;,
      // &quot; and &#9; while > stays literal.
      conn.exec("INSERT INTO DOKLADY VALUES (1, 'čaj & <koláč> \"A\"' || chr(9), DATE '2026-12-11', 12.5)");
      // Null TEXT and SUMA are expected to be absent from row 2, and its timestamp is expected
      // with the time, unlike row 1's date.
      conn.exec("INSERT INTO DOKLADY VALUES (2, null, TIMESTAMP '2026-12-11 10:20:30', null)");
   }

   private static XmlTableExportPrm prm()
   {
      XmlTableExportPrm prm = new XmlTableExportPrm();
      prm.sqlName = "DOKLADY";
      prm.schema = "TNG";
      prm.version = "1";
      prm.order = "ID";
      return prm;
   }

   @Test
   public void exportToWriter() throws Exception
   {
      StringWriter writer = new StringWriter();
      Progress progress = new Progress();
      XmlTableExport.exportTable(prm(), conn, writer, progress);
      String xml = writer.toString();

      assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"WINDOWS-1250\"?>\r\n<table name=\"DOKLADY\" schema=\"TNG\" version=\"1\" time=\""));
      assertTrue(xml, xml.contains("columns=\"4\" rows=\"2\" order=\"ID\">"));
      assertTrue(xml, xml.contains("<column name=\"ID\" type=\"NUMERIC\" precision=\"5\" notNull=\"true\"/>\r\n<column name=\"TEXT\" type=\"CHARACTER VARYING\" precision=\"50\"/>"));
      assertTrue(xml, xml.contains("<column name=\"SUMA\" type=\"NUMERIC\" precision=\"12\" scale=\"2\"/>"));
      assertTrue(xml, xml.contains("<row>\r\n<ID>1</ID>\r\n<TEXT>čaj &amp; &lt;koláč> &quot;A&quot;&#9;</TEXT>\r\n<DATUM>11.12.2026</DATUM>\r\n<SUMA>12.5</SUMA>\r\n</row>"));
      assertTrue(xml, xml.contains("<row>\r\n<ID>2</ID>\r\n<DATUM>11.12.2026 10:20:30</DATUM>\r\n</row>\r\n</rows>\n</table>"));
      // Both the maximum and the accumulated value are expected to equal the row count, 2.
      assertEquals(2, progress.max);
      assertEquals(2, progress.value);
   }

   @Test
   public void exportToFileWithFilter() throws Exception
   {
      File file = File.createTempFile("doklady", ".xml");
      file.deleteOnExit();
      XmlTableExportPrm prm = prm();
      prm.filter = "ID=1";
      XmlTableExport.exportTable(prm, conn, file, new Progress());
      // Decoded as windows-1250 to match the declared encoding; another charset would garble č and
      // á.
      String xml = new String(Files.readAllBytes(file.toPath()), "windows-1250");
      assertTrue(xml, xml.contains("rows=\"1\" filter=\"ID=1\""));
      assertTrue(xml, xml.contains("<TEXT>čaj &amp;"));
      assertFalse(xml, xml.contains("<ID>2</ID>"));
   }

   @Test
   public void canceledExportAborts() throws Exception
   {
      Progress progress = new Progress();
      // Canceled before the export starts, so TngExceptionAbort is expected with no progress added
      // and no handles left open on the shared connection.
      progress.canceled = true;
      try
      {
         XmlTableExport.exportTable(prm(), conn, new StringWriter(), progress);
         fail("export nebol prerušený");
      }
      catch (TngExceptionAbort e)
      {
         assertEquals(0, progress.value);
      }
      assertFalse(conn.hasHandles());
   }
}
