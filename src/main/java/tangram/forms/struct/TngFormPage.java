/*
 * One form page: its size in form units, the path of its background image and its fields in
 * document order. TngFormPanel divides by the width to get the zoom and loads the image relative
 * to TngForms.
 */
package tangram.forms.struct;

import java.util.ArrayList;
import java.util.List;

/**
 * Stránka formulára: veľkosť, obrázok a objekty na nej.
 */
public class TngFormPage
{
   private final int width;
   private final int height;
   private final String image;
   private final List<TngFormObject> objects = new ArrayList<TngFormObject>();

   public TngFormPage(int width, int height, String image)
   {
      this.width = width;
      this.height = height;
      this.image = image;
   }

   public int getWidth()
   {
      return width;
   }

   public int getHeight()
   {
      return height;
   }

   public String getImage()
   {
      return image;
   }

   public List<TngFormObject> getObjects()
   {
      return objects;
   }
}
