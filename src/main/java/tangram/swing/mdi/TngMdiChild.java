/*
 * Internal frame that is resizable, closable, maximizable and iconifiable; close() hands it to its
 * TngMdiMain.
 */
package tangram.swing.mdi;

import javax.swing.JInternalFrame;

/**
 * Vnútorné okno hlavného okna programu.
 */
public class TngMdiChild extends JInternalFrame
{
   public TngMdiChild()
   {
      super("", true, true, true, true);
   }

   public void close()
   {
      ((TngMdiMain)getTopLevelAncestor()).closeChild(this);
   }
}
