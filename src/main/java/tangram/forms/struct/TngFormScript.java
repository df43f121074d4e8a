/*
 * Wraps one TngFormOperator; TngForms creates one for each script element of the form XML.
 */
package tangram.forms.struct;

/**
 * Skript formulára.
 */
public class TngFormScript
{
   private final TngFormOperator operator;

   public TngFormScript(TngFormOperator operator)
   {
      this.operator = operator;
   }

   public TngFormOperator getOperator()
   {
      return operator;
   }
}
