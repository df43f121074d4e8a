package tangram.swing.component.button;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Tlačidlo panela nástrojov.
 */
public class TngButtonToolbar extends JButton
{
   /**
    * Klávesa stlačí tlačidlo, nech je fokus kdekoľvek v jeho okne.
    */
   public void setHitKey(int keyCode, int modifiers)
   {
      registerKeyboardAction(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            doClick();
         }
      }, KeyStroke.getKeyStroke(keyCode, modifiers), JComponent.WHEN_IN_FOCUSED_WINDOW);
   }
}
