package t3.portfolios.swing;

import java.util.List;

import javax.swing.JRootPane;
import javax.swing.PopupFactory;

/**
 * SKELETON - to be filled in.
 */
class MyPopupFactory extends PopupFactory {
	List<MyPopup> getPopupsForSourceRootPane(JRootPane rootPane) { throw new UnsupportedOperationException("skeleton"); }
}
