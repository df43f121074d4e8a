package tangram.forms.visual;

import javax.swing.JTextField;

import tangram.forms.struct.TngFormObject;

/**
 * Pole formulára na obrazovke; vypočítané pole sa nedá upravovať.
 */
public class TngFormComponent extends JTextField
{
   private final TngFormObject formObject;

   public TngFormComponent(TngFormObject formObject)
   {
      this.formObject = formObject;
      setEditable(!formObject.isScriptLeft());
      setToolTipText(formObject.getName());
   }

   public TngFormObject getFormObject()
   {
      return formObject;
   }

   /**
    * Text poľa, alebo null, ak je prázdne.
    */
   public Object getValue()
   {
      String text = getText();
      return text.isEmpty() ? null : text;
   }

   public void setValue(Object value)
   {
      setText(value == null ? "" : value.toString());
   }
}
