package tangram.swing.container;

import javax.swing.JScrollPane;

/**
 * Rolovacia plocha programu.
 */
public class TngScrollPane extends JScrollPane
{
}
