/*
 * A named field with its rectangle in unscaled page units. TngForms sets scriptLeft when the name
 * is a script's left side. TngFormComponent then makes that field read-only, and TngFormPanel
 * scales the bounds by the zoom.
 */
package tangram.forms.struct;

import java.awt.Rectangle;

/**
 * Pole formulára na stránke; pole na ľavej strane skriptu je vypočítané.
 */
public class TngFormObject
{
   private final String name;
   private final Rectangle bounds;
   private boolean scriptLeft;

   public TngFormObject(String name, Rectangle bounds)
   {
      this.name = name;
      this.bounds = bounds;
   }

   public String getName()
   {
      return name;
   }

   public Rectangle getBounds()
   {
      return bounds;
   }

   public boolean isScriptLeft()
   {
      return scriptLeft;
   }

   public void setScriptLeft(boolean scriptLeft)
   {
      this.scriptLeft = scriptLeft;
   }
}
