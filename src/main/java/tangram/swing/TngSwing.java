/*
 * Static JOptionPane dialogs with no parent window and titles passed through Nat.x. Each call
 * blocks the caller until the user closes the dialog.
 */
package tangram.swing;

import javax.swing.JOptionPane;

import tangram.library.Nat;
import tangram.library.TngUtilities;

/**
 * Správy pre užívateľa.
 */
public class TngSwing
{
   /**
    * Zaloguje chybu a zobrazí ju užívateľovi.
    */
   public static void exceptionShow(Throwable e)
   {
      // The error is logged before the dialog shows, so it is recorded even while the dialog
      // blocks.
      TngUtilities.exceptionLog(e);
      // With a null message, toString shows the exception class name instead.
      JOptionPane.showMessageDialog(null, e.getMessage() == null ? e.toString() : e.getMessage(), Nat.x("Chyba"), JOptionPane.ERROR_MESSAGE);
   }

   public static void msgError(String text)
   {
      JOptionPane.showMessageDialog(null, text, Nat.x("Chyba"), JOptionPane.ERROR_MESSAGE);
   }

   public static void msgWarning(String text)
   {
      JOptionPane.showMessageDialog(null, text, Nat.x("Upozornenie"), JOptionPane.WARNING_MESSAGE);
   }

   public static void msgOK(String text)
   {
      JOptionPane.showMessageDialog(null, text, Nat.x("Informácia"), JOptionPane.INFORMATION_MESSAGE);
   }

   /**
    * Vráti index zvolenej možnosti, alebo JOptionPane.CLOSED_OPTION.
    */
   public static int msgAsk(String text, String[] options, int defaultOption)
   {
      // defaultOption must be a valid index into options. For example, {"Áno", "Nie"} with 1
      // preselects "Nie"; an index out of range throws.
      return JOptionPane.showOptionDialog(null, text, Nat.x("Otázka"), JOptionPane.DEFAULT_OPTION,
            JOptionPane.QUESTION_MESSAGE, null, options, options[defaultOption]);
   }
}
