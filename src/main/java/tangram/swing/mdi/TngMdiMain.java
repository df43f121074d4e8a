/*
 * Main frame whose content pane is a JDesktopPane. It cascades new children, selects each one, and
 * removes a closed child after disposing it.
 */
package tangram.swing.mdi;

import java.beans.PropertyVetoException;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;

import tangram.library.TngUtilities;

/**
 * Hlavné okno programu s vnútornými oknami.
 */
public class TngMdiMain extends JFrame
{
   private JDesktopPane desktop = new JDesktopPane();

   public TngMdiMain()
   {
      super(TngUtilities.application);
      setContentPane(desktop);
      setSize(1024, 768);
      // Closing disposes only this frame; TngExample switches it to EXIT_ON_CLOSE.
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
   }

   public void addChild(TngMdiChild child)
   {
      // The offset grows with the number of children already present: with two open, the next one
      // lands at 60,60.
      int offset = 30 * desktop.getComponentCount();
      desktop.add(child);
      child.setBounds(offset, offset, 900, 600);
      child.setVisible(true);
      try
      {
         // Selection can be vetoed; the veto is only logged, and the child stays open.
         child.setSelected(true);
      }
      catch (PropertyVetoException e)
      {
         TngUtilities.exceptionLog(e);
      }
   }

   public JInternalFrame getActiveChild()
   {
      return desktop.getSelectedFrame();
   }

   public void closeChild(JInternalFrame child)
   {
      // The frame is disposed first, then taken off the desktop, then the desktop is repainted so
      // no trace remains.
      child.dispose();
      desktop.remove(child);
      desktop.repaint();
   }
}
