/*
 * Runs compute() while a modal dialog shows a status line, a progress bar and an optional cancel
 * button. On the event thread, start runs compute in a new thread while the modal dialog keeps
 * handling events. Off it, start runs compute in the caller's thread and shows the dialog through
 * invokeLater. Either way, the dialog is disposed through invokeLater once compute ends. Progress
 * setters post their changes to the event thread. Cancel only sets a flag that compute must poll
 * through isProgressCanceled.
 */
package tangram.swing.panel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import tangram.interfaces.TngProgressable;
import tangram.library.Nat;

/**
 * Dlhotrvajúca operácia: compute() beží mimo event threadu, kým okno ukazuje jej priebeh.
 */
public abstract class TngProgressableWorker implements TngProgressable
{
   private JDialog dialog;
   private JLabel jStatus = new JLabel(" ");
   private JProgressBar jProgress = new JProgressBar();
   private JButton jCancel = new JButton(Nat.x("Zrušiť"));
   /**
    * Volatile because it is set on the event thread and read by the compute thread.
    */
   private volatile boolean canceled;
   /**
    * Volatile because it is set by the compute thread and read by start afterwards.
    */
   private volatile Exception error;

   public TngProgressableWorker(String title)
   {
      dialog = new JDialog((Frame)null, title, true);
      // The window close button is ignored, so only the end of compute closes the dialog.
      dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
      dialog.add(jStatus, BorderLayout.NORTH);
      dialog.add(jProgress, BorderLayout.CENTER);
      dialog.add(jCancel, BorderLayout.SOUTH);
      // Hidden until setProgressCancelable(true).
      jCancel.setVisible(false);
      jCancel.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            canceled = true;
         }
      });
   }

   public abstract void compute() throws Exception;

   /**
    * Spustí compute() a vráti sa po jeho skončení, vyhodí výnimku, ktorú compute() vyhodil.
    */
   public void start() throws Exception
   {
      Runnable run = new Runnable()
      {
         @Override
         public void run()
         {
            try
            {
               compute();
            }
            catch (Exception e)
            {
               error = e;
            }
            finally
            {
               // Runs in finally, so the dialog is disposed on failure too; the dispose is posted
               // to the event thread.
               SwingUtilities.invokeLater(dialog::dispose);
            }
         }
      };
      dialog.setSize(new Dimension(400, 120));
      dialog.setLocationRelativeTo(null);
      if (SwingUtilities.isEventDispatchThread())
      {
         // modálne okno spracúva udalosti, kým ho vlákno výpočtu nezatvorí
         new Thread(run, dialog.getTitle()).start();
         // On a modal dialog, setVisible blocks here and returns only after the posted dispose has
         // run.
         dialog.setVisible(true);
      }
      else
      {
         SwingUtilities.invokeLater(() -> dialog.setVisible(true));
         // The calling thread itself does the work; the dialog appears through the event queue.
         run.run();
      }
      // Rethrows what compute threw, so callers see the failure as if compute ran directly.
      if (error != null)
         throw error;
   }

   public void setProgressStatus(String status)
   {
      SwingUtilities.invokeLater(() -> jStatus.setText(status));
   }

   public void setProgressCancelable(boolean cancelable)
   {
      jCancel.setVisible(cancelable);
   }

   @Override
   public void setProgressMax(long max)
   {
      SwingUtilities.invokeLater(() ->
      {
         jProgress.setMaximum((int)max);
         // A new maximum also resets the bar to 0.
         jProgress.setValue(0);
      });
   }

   @Override
   public void addProgressValue(long value)
   {
      // Each increment reads the current value on the event thread, so queued calls add up in
      // order: three adds of 2 from 0 give 6.
      SwingUtilities.invokeLater(() -> jProgress.setValue(jProgress.getValue() + (int)value));
   }

   @Override
   public boolean isProgressCanceled()
   {
      return canceled;
   }
}
