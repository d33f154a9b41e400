package t3.portfolios.swing;

import javax.swing.JComponent;
import javax.swing.Popup;

/**
 * SKELETON - to be filled in.
 */
class MyPopup extends Popup {
	JComponent contents;
}
