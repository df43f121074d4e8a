package tangram.swing.panel;

import javax.swing.JPanel;

/**
 * Panel programu.
 */
public class TngPanel extends JPanel
{
}
