/*
 * Modal dialog around a panel with OK and Cancel buttons. runModal blocks at setVisible until a
 * button disposes the dialog, then returns the recorded ok flag.
 */
package tangram.swing.panel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import tangram.library.Nat;
import tangram.library.TngUtilities;

/**
 * Modálny dialóg okolo panela s tlačidlami OK a Zrušiť.
 */
public class TngDlg extends JDialog
{
   private JButton jOk = new JButton(Nat.x("OK"));
   private JButton jCancel = new JButton(Nat.x("Zrušiť"));
   /**
    * Stays false unless OK was pressed, so closing the window counts as Cancel.
    */
   private boolean ok;

   public TngDlg(TngPanel panel)
   {
      // No owner, the application name as title, and modal true, which makes setVisible block.
      super((Frame)null, TngUtilities.application, true);
      JPanel buttons = new JPanel();
      buttons.add(jOk);
      buttons.add(jCancel);
      add(panel, BorderLayout.CENTER);
      add(buttons, BorderLayout.SOUTH);
      jOk.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            buttonOkAction();
         }
      });
      jCancel.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            buttonCancelAction();
         }
      });
      // Enter triggers OK from anywhere in the dialog.
      getRootPane().setDefaultButton(jOk);
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      // pack sizes the dialog to its contents before it is centred on the screen.
      pack();
      setLocationRelativeTo(null);
   }

   /**
    * Zobrazí panel v modálnom dialógu, vráti true pri OK.
    */
   public static boolean runModal(TngPanel panel)
   {
      TngDlg dlg = new TngDlg(panel);
      // Blocks until buttonOkAction or buttonCancelAction, or the window close button, disposes
      // the dialog.
      dlg.setVisible(true);
      return dlg.ok;
   }

   public void buttonOkAction()
   {
      ok = true;
      dispose();
   }

   public void buttonCancelAction()
   {
      ok = false;
      dispose();
   }
}
