/*
 * UI tests of TngFormViewer over the DPH_PRIZNANIA and DOCH tables of the FORMS stub service.
 * setUp builds the schema and rows once for the whole class, and every test shares that connection
 * and those rows. Each test opens a viewer, drives it with buttons, key presses and dialog
 * answers, then checks the fields or the database. Tests that change a row restore it at their
 * end. tearDown disposes the current frame, so that old windows don't confuse the window search in
 * answer.
 */
package tangram.forms.visual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import tangram.TngTestSupport;
import tangram.dm.TngDmRecord;
import tangram.forms.TngFormDataAccessor;
import tangram.forms.TngFormDataAccessorDoch;
import tangram.forms.TngFormDataAccessorDphPriznania;
import tangram.forms.TngFormExporter;
import tangram.forms.TngFormFiller;
import tangram.forms.TngFormViewerData;
import tangram.library.TngConnection;
import tangram.swing.component.TngLabel;
import tangram.swing.mdi.TngMdiChild;
import tangram.swing.mdi.TngMdiMain;
import tangram.swing.panel.TngDlg;

public class TngFormViewerTest
{
   private static TngConnection conn;
   private JFrame frame;

   @BeforeClass
   public static void setUp() throws Exception
   {
      conn = TngTestSupport.connect("FORMS");
      TngTestSupport.loadSchema(conn);
      // R03 and R05 are not inserted. The expected 150.75 and 120.5 agree with R01+R02
      // (100.25+50.5) and R03−R04 (150.75−30.25).
      conn.exec("INSERT INTO DPH_PRIZNANIA (ID, ICO, R01, R02, R04) VALUES (1, '12345678', 100.25, 50.5, 30.25)");
      // Row 2 is marked locked; the save test expects writing to it to be refused.
      conn.exec("INSERT INTO DPH_PRIZNANIA (ID, UZAMKNUTY, R01) VALUES (2, 1, 7)");
      conn.exec("INSERT INTO DOCH (ID, MENO, DNI, HODINY) VALUES (1, 'Novák', 20, 160)");
      conn.commit();
   }

   @After
   public void tearDown() throws Exception
   {
      // invokeAndWait makes sure the frame is gone before the next test starts looking for
      // windows.
      if (frame != null)
         SwingUtilities.invokeAndWait(frame::dispose);
   }

   private static TngFormViewerData dph(long id, TngFormExporter pdf, TngFormExporter xml)
   {
      return new TngFormViewerData(new TngFormFiller(new TngFormDataAccessorDphPriznania(conn, id)), pdf, xml);
   }

   /**
    * Otvorí prehliadač v okne (z vlákna testu, nie z event threadu).
    */
   private TngFormViewer openFrame(TngFormViewerData data) throws Exception
   {
      // Only sizing and showing run on the event thread.
      frame = TngFormViewer.createViewerAsFrame(data);
      SwingUtilities.invokeAndWait(() ->
      {
         frame.setSize(900, 700);
         frame.setVisible(true);
      });
      // Lets the events queued by setVisible, such as layout, run before the components are read.
      waitEdt();
      // The viewer is expected to be the first component of the content pane.
      return (TngFormViewer)frame.getContentPane().getComponent(0);
   }

   private static void waitEdt() throws Exception
   {
      // An empty task that returns only after every event queued before it has run.
      SwingUtilities.invokeAndWait(() -> {});
   }

   private static void click(Component button) throws Exception
   {
      SwingUtilities.invokeAndWait(((javax.swing.AbstractButton)button)::doClick);
   }

   /**
    * Stlačí klávesu v poli formulára; akcia môže otvoriť modálny dialóg, preto sa nečaká.
    */
   private static void press(Component component, int key, int modifiers)
   {
      // A raw KEY_PRESSED with CHAR_UNDEFINED, since no character is typed. invokeLater keeps the
      // test thread free, so answer can click a modal dialog that the key opens.
      SwingUtilities.invokeLater(() -> component.dispatchEvent(new KeyEvent(component, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, key, KeyEvent.CHAR_UNDEFINED)));
   }

   private static void assertNumber(String expected, Object actual)
   {
      // compareTo ignores scale, so "120.5" equals "120.50". The message shows both values when
      // they differ.
      assertEquals(expected + " / " + actual, 0, new BigDecimal(expected).compareTo(new BigDecimal(actual.toString())));
   }

   private static void await(BooleanSupplier condition) throws Exception
   {
      // Polls up to 200 times at 50 ms, about 10 s, then checks once more so that a timeout fails
      // the test.
      for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
         Thread.sleep(50);
      assertTrue(condition.getAsBoolean());
   }

   private static String position(TngFormViewer viewer)
   {
      // The first TngLabel in the viewer is the position label, whose text reads page/pages.
      return TngTestSupport.find(viewer, TngLabel.class, null).getText();
   }

   private static TngFormComponent field(TngFormViewer viewer, String name)
   {
      // Fields are matched by their form object name; an unknown name fails with that name.
      for (TngFormComponent component: viewer.formPanel.getFormComponents())
         if (component.getFormObject().getName().equals(name))
            return component;
      throw new AssertionError(name);
   }

   @Test
   public void openForm() throws Exception
   {
      TngFormViewer viewer = openFrame(dph(1, null, null));
      // Row 1 opens on page 1 of 2, and R04 lies on page 2, so it is not showing.
      assertEquals("1/2", position(viewer));
      assertEquals("12345678", field(viewer, "ICO").getValue());
      assertNumber("100.25", field(viewer, "R01").getValue());
      assertNumber("150.75", field(viewer, "R03").getValue());
      assertNumber("120.5", field(viewer, "R05").getValue());
      // R03 is calculated, so TngFormComponent made it read-only through isScriptLeft.
      assertFalse(field(viewer, "R03").isEditable());
      assertTrue(field(viewer, "R01").isShowing());
      assertFalse(field(viewer, "R04").isShowing());

      // An anonymous accessor with the form name NEZNAMY. The test expects a message that names
      // that form and a viewer left with no pages.
      TngFormDataAccessor unknown = new TngFormDataAccessor(new TngDmRecord(conn, "DOCH", 1), "NEZNAMY")
      {
      };
      // answer starts before createViewer, so it is already polling when the message appears.
      CompletableFuture<String> shown = TngTestSupport.answer("OK");
      TngFormViewer empty = TngFormViewer.createViewer(new TngFormViewerData(new TngFormFiller(unknown), null, null));
      assertTrue(shown.get().contains("NEZNAMY"));
      assertFalse(empty.formPanel.hasPages());
   }

   @Test
   public void pages() throws Exception
   {
      TngFormViewer viewer = openFrame(dph(1, null, null));
      // On the first page, previous and first are disabled; on the last page, next and last are
      // disabled.
      assertFalse(viewer.jPagePrevious.isEnabled());
      assertFalse(viewer.jPageFirst.isEnabled());
      click(viewer.jPageNext);
      assertEquals("2/2", position(viewer));
      assertTrue(field(viewer, "R04").isShowing());
      assertFalse(viewer.jPageNext.isEnabled());
      assertFalse(viewer.jPageLast.isEnabled());
      click(viewer.jPagePrevious);
      assertEquals("1/2", position(viewer));
      click(viewer.jPageLast);
      assertEquals("2/2", position(viewer));
      click(viewer.jPageFirst);
      assertEquals("1/2", position(viewer));

      AtomicReference<Window> jump = new AtomicReference<Window>();
      // The jump button opens a modal TngDlg, so it is pressed with invokeLater, and the loop
      // polls until the dialog shows; this loop has no timeout.
      SwingUtilities.invokeLater(viewer.jPageJumpTo::doClick);
      while (jump.get() == null)
      {
         Thread.sleep(50);
         for (Window window: Window.getWindows())
            if (window instanceof TngDlg && window.isShowing())
               jump.set(window);
      }
      // Page 2 is set in the spinner on the event thread, then OK confirms the jump.
      SwingUtilities.invokeAndWait(() -> TngTestSupport.find(jump.get(), JSpinner.class, null).setValue(2));
      TngTestSupport.answer("OK").get();
      waitEdt();
      assertEquals("2/2", position(viewer));
   }

   @Test
   public void zoom() throws Exception
   {
      TngFormViewer viewer = openFrame(dph(1, null, null));
      int fitted = viewer.formPanel.getPreferredSize().width;
      // At first the form is fitted to the width of the viewport holding it, within 1 px.
      assertEquals(viewer.formPanel.getParent().getWidth(), fitted, 1);
      click(viewer.jZoomIn);
      // Zoom in adds 0.15 to the fitted scale taken over a base width of 595. For example, fitted
      // 700 gives 700/595 ≈ 1.176, plus 0.15 ≈ 1.326, times 595 ≈ 789.
      assertEquals(Math.round(595 * (fitted / 595f + 0.15f)), viewer.formPanel.getPreferredSize().width, 1);
      click(viewer.jZoomOut);
      click(viewer.jZoomOut);
      // Two zoom-out steps from fitted + 0.15 must end below the fitted width; default restores it
      // exactly.
      assertTrue(viewer.formPanel.getPreferredSize().width < fitted);
      click(viewer.jZoomDefault);
      assertEquals(fitted, viewer.formPanel.getPreferredSize().width);
   }

   @Test
   public void saveWritesEditedAndCalculatedValues() throws Exception
   {
      TngFormViewer viewer = openFrame(dph(1, null, null));
      // F6 pressed in a field saves. The test expects a success message and, in the database, the
      // edited ICO together with R03 and R05, which only the form can have computed.
      SwingUtilities.invokeAndWait(() -> field(viewer, "ICO").setText("87654321"));
      CompletableFuture<String> shown = TngTestSupport.answer("OK");
      press(field(viewer, "ICO"), KeyEvent.VK_F6, 0);
      assertEquals("Údaje boli úspešne uložené", shown.get());
      waitEdt();
      assertEquals("87654321", conn.queryObject("SELECT ICO FROM DPH_PRIZNANIA WHERE ID=1"));
      assertNumber("150.75", conn.queryObject("SELECT R03 FROM DPH_PRIZNANIA WHERE ID=1"));
      assertNumber("120.5", conn.queryObject("SELECT R05 FROM DPH_PRIZNANIA WHERE ID=1"));
      // Restores row 1 for the other tests.
      conn.exec("UPDATE DPH_PRIZNANIA SET ICO='12345678', R03=NULL, R05=NULL WHERE ID=1");
      conn.commit();

      // Disposes the first frame by hand before the frame field is overwritten by the second
      // viewer.
      tearDown();
      TngFormViewer locked = openFrame(dph(2, null, null));
      SwingUtilities.invokeAndWait(() -> field(locked, "R01").setText("8"));
      shown = TngTestSupport.answer("OK");
      // The refusal dialog is modal, so jSave is pressed with invokeLater. The message must
      // mention the lock, and R01 must keep its stored 7.
      SwingUtilities.invokeLater(locked.jSave::doClick);
      assertTrue(shown.get().contains("uzamknutý"));
      waitEdt();
      assertEquals(7, conn.queryInt("SELECT R01 FROM DPH_PRIZNANIA WHERE ID=2"));
   }

   @Test
   public void exportsGetTheFiller() throws Exception
   {
      List<TngFormFiller> exported = new ArrayList<TngFormFiller>();
      TngFormViewerData data = dph(1, null, exported::add);
      TngFormViewer viewer = openFrame(data);
      // An export button is enabled only when its exporter is given; here the PDF exporter is
      // null.
      assertFalse(viewer.jExportPdf.isEnabled());
      assertTrue(viewer.jExportXml.isEnabled());
      CompletableFuture<String> shown = TngTestSupport.answer("Nie");
      // Ctrl+F9 starts the XML export after a question about saving. Answering no still exports,
      // and the exporter must get the very filler of the viewer data.
      press(field(viewer, "R01"), KeyEvent.VK_F9, ActionEvent.CTRL_MASK);
      assertTrue(shown.get().contains("uložiť"));
      waitEdt();
      assertEquals(1, exported.size());
      assertSame(data.getFiller(), exported.get(0));

      tearDown();
      List<TngFormFiller> pdf = new ArrayList<TngFormFiller>();
      viewer = openFrame(dph(1, pdf::add, null));
      assertFalse(viewer.jExportXml.isEnabled());
      // viewer() reads the frame again, because the local viewer was reassigned and a lambda can
      // use only effectively final locals.
      SwingUtilities.invokeAndWait(() -> field(viewer(), "R01").setText("101"));
      // Answering yes saves before the PDF export. The export may finish later, so await polls for
      // it, and R01 then reads 101 in the database.
      shown = TngTestSupport.answer("Áno");
      SwingUtilities.invokeLater(viewer.jExportPdf::doClick);
      shown.get();
      await(() -> pdf.size() == 1);
      assertEquals(101, conn.queryInt("SELECT R01 FROM DPH_PRIZNANIA WHERE ID=1"));
      // Puts row 1 back as setUp left it.
      conn.exec("UPDATE DPH_PRIZNANIA SET R01=100.25, R03=NULL, R05=NULL WHERE ID=1");
      conn.commit();
   }

   private TngFormViewer viewer()
   {
      return (TngFormViewer)frame.getContentPane().getComponent(0);
   }

   @Test
   public void refreshReadsTheDatabaseAgain() throws Exception
   {
      TngFormViewer viewer = openFrame(dph(1, null, null));
      // The row is changed behind the open viewer. F9 without modifiers reloads it after no is
      // answered to the save question. The test expects R01 to show 200.25 and R03 to become
      // 250.75, that is 200.25+50.5.
      conn.exec("UPDATE DPH_PRIZNANIA SET R01=200.25 WHERE ID=1");
      conn.commit();
      CompletableFuture<String> shown = TngTestSupport.answer("Nie");
      press(field(viewer, "R01"), KeyEvent.VK_F9, 0);
      shown.get();
      await(() -> "200.25".equals(field(viewer, "R01").getValue()));
      assertNumber("250.75", field(viewer, "R03").getValue());
      conn.exec("UPDATE DPH_PRIZNANIA SET R01=100.25 WHERE ID=1");
      conn.commit();
   }

   @Test
   public void exitClosesFrameMdiChildAndDialog() throws Exception
   {
      // The count of focus-owner listeners must be the same after all three viewers close.
      int focusListeners = focusOwnerListeners();
      TngFormViewer viewer = openFrame(dph(1, null, null));
      CompletableFuture<String> shown = TngTestSupport.answer("Nie");
      // Escape asks about saving; after no, the frame must be disposed and the form panel emptied.
      press(field(viewer, "R01"), KeyEvent.VK_ESCAPE, 0);
      shown.get();
      waitEdt();
      assertFalse(frame.isDisplayable());
      assertFalse(viewer.formPanel.hasPages());

      TngMdiMain main = new TngMdiMain();
      // Stored in frame so that tearDown disposes the MDI main window as well.
      frame = main;
      AtomicReference<TngMdiChild> child = new AtomicReference<TngMdiChild>();
      SwingUtilities.invokeAndWait(() ->
      {
         main.setVisible(true);
         // The viewer is built and added as an MDI child on the event thread, where Swing
         // components belong.
         child.set(TngFormViewer.createViewerAsMdiChild(new TngFormViewerData(new TngFormFiller(new TngFormDataAccessorDoch(conn, 1)), null, null)));
         main.addChild(child.get());
      });
      TngFormViewer doch = (TngFormViewer)child.get().getContentPane().getComponent(0);
      assertEquals("1/1", position(doch));
      assertEquals("Novák", field(doch, "MENO").getValue());
      assertSame(child.get(), main.getActiveChild());
      shown = TngTestSupport.answer("Nie");
      press(field(doch, "MENO"), KeyEvent.VK_ESCAPE, 0);
      shown.get();
      waitEdt();
      // Closing removes only the child from its parent; the main window stays displayable.
      assertNull(child.get().getParent());
      assertTrue(main.isDisplayable());

      TngFormViewer inDialog = TngFormViewer.createViewer(new TngFormViewerData(new TngFormFiller(new TngFormDataAccessorDoch(conn, 1)), null, null));
      CompletableFuture<Boolean> result = new CompletableFuture<Boolean>();
      // runModal blocks until the dialog closes, so it runs through invokeLater and reports its
      // result through a future; the loop waits for the dialog to show.
      SwingUtilities.invokeLater(() -> result.complete(TngDlg.runModal(inDialog)));
      while (!inDialog.isShowing())
         Thread.sleep(50);
      shown = TngTestSupport.answer("Nie");
      press(field(inDialog, "MENO"), KeyEvent.VK_ESCAPE, 0);
      shown.get();
      // Leaving with Escape must make runModal return false.
      assertFalse(result.get());
      assertFalse(inDialog.formPanel.hasPages());
      assertEquals(focusListeners, focusOwnerListeners());
   }

   private static int focusOwnerListeners()
   {
      // Listeners for the focusOwner property on the current keyboard focus manager.
      return KeyboardFocusManager.getCurrentKeyboardFocusManager().getPropertyChangeListeners("focusOwner").length;
   }
}
