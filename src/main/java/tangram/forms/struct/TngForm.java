/*
 * Mutable container for a form's pages in document order and its scripts. TngForms.loadStruct
 * fills both through the live lists returned by the getters.
 */
package tangram.forms.struct;

import java.util.ArrayList;
import java.util.List;

/**
 * Štruktúra formulára: stránky s objektmi a skripty.
 */
public class TngForm
{
   private final List<TngFormPage> pages = new ArrayList<TngFormPage>();
   private final List<TngFormScript> scripts = new ArrayList<TngFormScript>();

   public List<TngFormPage> getPages()
   {
      return pages;
   }

   public List<TngFormScript> getScripts()
   {
      return scripts;
   }
}
