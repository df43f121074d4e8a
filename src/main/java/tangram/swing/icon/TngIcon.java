/*
 * Loads an ImageIcon from a resource path resolved against the TngIcon class.
 */
package tangram.swing.icon;

import javax.swing.ImageIcon;

/**
 * Ikony zo zdrojov programu.
 */
public class TngIcon
{
   public static ImageIcon getIcon(String path)
   {
      return new ImageIcon(TngIcon.class.getResource(path));
   }
}
