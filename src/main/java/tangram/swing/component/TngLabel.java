package tangram.swing.component;

import javax.swing.JLabel;

/**
 * Popis programu.
 */
public class TngLabel extends JLabel
{
}
