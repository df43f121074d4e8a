/*
 * Support for the tests: it builds TngConnection objects aimed at the stub driver, loads the
 * program schema, and answers Swing dialogs from a background thread. connection only fills in
 * settings, and connect also opens the session as the fixed test user. loadSchema needs a
 * connection that is already open. answer polls the open windows until a showing JDialog holds the
 * wanted button, clicks it on the event thread and hands back the dialog's text. find is the
 * recursive component search that answer and the tests share.
 */
package tangram;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import oraclestub.OracleStubDriver;
import tangram.library.TngConnection;

/**
 * Pripojenie testov na náhradu servera Oracle a odpovede na dialógy tak, ako ich dá užívateľ.
 */
public class TngTestSupport
{
   /**
    * Nothing is opened here, so tests can check calls made before connect or with a wrong
    * password.
    */
   public static TngConnection connection(String service, String user, String password)
   {
      TngConnection connection = new TngConnection();
      connection.setDriver(OracleStubDriver.class.getName());
      connection.setType(OracleStubDriver.TYPE);
      connection.setService(service);
      connection.setUser(user);
      connection.setPassword(password);
      return connection;
   }

   public static TngConnection connect(String service) throws Exception
   {
      TngConnection connection = connection(service, "TNG", "heslo");
      connection.connect();
      return connection;
   }

   /**
    * Vytvorí tabuľky programu príkazmi zo schema.sql.
    */
   public static void loadSchema(TngConnection connection) throws Exception
   {
      String script = new String(TngConnection.class.getResourceAsStream("/tangram/schema.sql").readAllBytes(), StandardCharsets.UTF_8);
      // Whole-line comments starting with -- are removed first; multiline mode makes ^ and $ match
      // at each line. The text is then cut at every semicolon, so each statement must be free of
      // inner semicolons. Blank pieces, such as the one after the last semicolon, are skipped.
      for (String sql: script.replaceAll("(?m)^--.*$", "").split(";"))
         if (!sql.isBlank())
            connection.exec(sql);
   }

   /**
    * Počká na zobrazený dialóg, stlačí v ňom tlačidlo button a vráti jeho správu (alebo titulok).
    */
   public static CompletableFuture<String> answer(String button)
   {
      return CompletableFuture.supplyAsync(() ->
      {
         // Polling stops after 20 s; the future then completes exceptionally, and the caller's
         // get() throws.
         long end = System.currentTimeMillis() + 20000;
         while (System.currentTimeMillis() < end)
         {
            for (Window window: Window.getWindows())
            {
               // Only showing JDialogs are searched, so frames and hidden dialogs are passed over.
               AbstractButton found = window instanceof JDialog && window.isShowing() ? find(window, AbstractButton.class, button) : null;
               if (found == null)
                  continue;
               JOptionPane pane = find(window, JOptionPane.class, null);
               // The click is queued on the event thread, as Swing requires; the message is
               // returned without waiting for the click to run.
               SwingUtilities.invokeLater(found::doClick);
               // The JOptionPane message if there is one, otherwise the dialog title;
               // String.valueOf turns a message object that isn't a string into its toString.
               return pane != null ? String.valueOf(pane.getMessage()) : ((JDialog)window).getTitle();
            }
            try
            {
               Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
               // Interruption ends polling early, so the code reaches the exception below.
               break;
            }
         }
         throw new IllegalStateException("Dialóg s tlačidlom " + button + " sa nezobrazil");
      });
   }

   /**
    * Nájde komponent danej triedy (pri tlačidle aj s daným textom).
    */
   public static <T extends Component> T find(Container container, Class<T> type, String text)
   {
      for (Component component: container.getComponents())
      {
         // When text is given, the component is cast to AbstractButton, so type must be a button
         // class; the search is depth-first, and the first match in component order wins.
         if (type.isInstance(component) && (text == null || text.equals(((AbstractButton)component).getText())))
            return type.cast(component);
         if (component instanceof Container)
         {
            T found = find((Container)component, type, text);
            if (found != null)
               return found;
         }
      }
      // null when nothing in this subtree matches.
      return null;
   }
}
