/*
 * Label and spinner for choosing a page number. setRestriction replaces the model so the value
 * starts at min and stays within min..max; getPage reads it back as an int.
 */
package tangram.report.visual;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import tangram.library.Nat;
import tangram.swing.component.TngLabel;
import tangram.swing.panel.TngPanel;

/**
 * Panel skoku na stránku: číslo stránky v zadaných hraniciach.
 */
public class TngReportPanelPageJumpTo extends TngPanel
{
   private TngLabel jLabel = new TngLabel();
   /**
    * Until setRestriction is called, the only allowed value is 1.
    */
   private JSpinner jPage = new JSpinner(new SpinnerNumberModel(1, 1, 1, 1));

   public TngReportPanelPageJumpTo()
   {
      jLabel.setText(Nat.x("Stránka"));
      add(jLabel);
      add(jPage);
   }

   public void setRestriction(int min, int max)
   {
      // SpinnerNumberModel rejects min greater than max with an IllegalArgumentException.
      jPage.setModel(new SpinnerNumberModel(min, min, max, 1));
   }

   public int getPage()
   {
      return (Integer)jPage.getValue();
   }
}
