/*
 * Builds a connection through the Oracle stub driver, loads the schema, then inserts and commits
 * one DPH_PRIZNANIA row and one DOCH row, both with ID 1. It then opens the main window on the
 * Swing event thread with one form viewer for each record. Each viewer gets a TngFormFiller over a
 * data accessor for ID 1. Only the tax return viewer gets an exporter, the XML one; the PDF slot
 * is null in both.
 */
package tangram.example;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import oraclestub.OracleStubDriver;
import tangram.TngTestSupport;
import tangram.forms.TngFormDataAccessorDoch;
import tangram.forms.TngFormDataAccessorDphPriznania;
import tangram.forms.TngFormExporter;
import tangram.forms.TngFormFiller;
import tangram.forms.TngFormViewerData;
import tangram.forms.visual.TngFormViewer;
import tangram.library.Nat;
import tangram.library.TngConnection;
import tangram.swing.TngSwing;
import tangram.swing.mdi.TngMdiChild;
import tangram.swing.mdi.TngMdiMain;
import tangram.swing.panel.TngProgressableWorker;
import tangram.xml.XmlTableExport;
import tangram.xml.XmlTableExportPrm;

/**
 * Príklad: hlavné okno s daňovým priznaním k DPH a záznamom Doch na náhrade servera Oracle (stubs/).
 */
public class TngExample
{
   public static void main(String[] args) throws Exception
   {
      TngConnection connection = new TngConnection();
      connection.setDriver(OracleStubDriver.class.getName());
      connection.setType(OracleStubDriver.TYPE);
      connection.setService("PRIKLAD");
      connection.setUser("TNG");
      connection.setPassword("tangram");
      // connect() must come before loadSchema and the inserts, which all run on this connection.
      connection.connect();
      TngTestSupport.loadSchema(connection);
      // ID 1 here must match the id given to the accessors below and the filter "ID=1" used by the
      // XML export.
      connection.exec("INSERT INTO DPH_PRIZNANIA (ID, ICO, R01, R02, R04) VALUES (1, '12345678', 1000, 250, 400)");
      connection.exec("INSERT INTO DOCH (ID, MENO, DNI, HODINY) VALUES (1, 'Ján Novák', 21, 168)");
      connection.commit();

      // export záznamu priznania do XML s priebehom, do súboru v dočasnom adresári
      TngFormExporter exporterXml = filler ->
      {
         File file = new File(System.getProperty("java.io.tmpdir"), "DPH_PRIZNANIA.xml");
         XmlTableExportPrm prm = new XmlTableExportPrm();
         prm.sqlName = "DPH_PRIZNANIA";
         prm.filter = "ID=1";
         // start() returns only after compute() finishes and rethrows any exception it threw, so
         // the confirmation below appears only after a successful export.
         new TngProgressableWorker(Nat.x("Export do XML"))
         {
            @Override
            public void compute() throws Exception
            {
               // Passes the worker itself, which implements TngProgressable, as the last argument.
               XmlTableExport.exportTable(prm, connection, file, this);
            }
         }.start();
         TngSwing.msgOK(Nat.x("Formulár bol exportovaný do súboru %1", file.getAbsolutePath()));
      };

      // Every Swing component is created on the event dispatch thread.
      SwingUtilities.invokeLater(() ->
      {
         TngMdiMain main = new TngMdiMain();
         // TngMdiMain defaults to DISPOSE_ON_CLOSE; overriding it here makes closing the main
         // window end the JVM.
         main.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
         main.setVisible(true);
         // Arguments are filler, PDF exporter (null) and XML exporter, in that order.
         TngMdiChild dph = TngFormViewer.createViewerAsMdiChild(new TngFormViewerData(
               new TngFormFiller(new TngFormDataAccessorDphPriznania(connection, 1)), null, exporterXml));
         dph.setTitle(Nat.x("Daňové priznanie k DPH"));
         main.addChild(dph);
         TngMdiChild doch = TngFormViewer.createViewerAsMdiChild(new TngFormViewerData(
               new TngFormFiller(new TngFormDataAccessorDoch(connection, 1)), null, null));
         doch.setTitle(Nat.x("Doch"));
         main.addChild(doch);
      });
   }
}
