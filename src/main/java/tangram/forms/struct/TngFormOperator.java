/*
 * Recomputes one target field as the signed sum of the current screen values of its operand
 * fields.
 */
package tangram.forms.struct;

import java.math.BigDecimal;
import java.util.List;

import tangram.forms.visual.TngFormComponent;

/**
 * Súčet: ľavý objekt je súčtom pravých, pravý objekt s mínusom pred menom sa odčíta.
 */
public class TngFormOperator
{
   private final String left;
   private final String[] right;

   public TngFormOperator(String left, String[] right)
   {
      this.left = left;
      this.right = right;
   }

   public String getLeft()
   {
      return left;
   }

   public void executeScript(List<TngFormComponent> components)
   {
      BigDecimal sum = BigDecimal.ZERO;
      TngFormComponent leftComponent = null;
      for (TngFormComponent component: components)
      {
         String name = component.getFormObject().getName();
         if (name.equals(left))
            leftComponent = component;
         // A field named in several operands is counted once for each occurrence.
         for (String operand: right)
         {
            Object value = component.getValue();
            // Empty fields are skipped. The leading minus is stripped only for matching, so
            // operand "-R02" matches field R02.
            if (value == null || !operand.replaceFirst("^-", "").equals(name))
               continue;
            // A decimal comma is accepted, so " 12,5 " parses as 12.5. Other non-numeric text
            // throws NumberFormatException.
            BigDecimal number = new BigDecimal(value.toString().trim().replace(',', '.'));
            sum = operand.startsWith("-") ? sum.subtract(number) : sum.add(number);
         }
      }
      // If no component has the left name, nothing is written. With R01=1000, R02=250 and operands
      // "R01 -R02", the left field shows 750.
      if (leftComponent != null)
         leftComponent.setValue(sum);
   }
}
