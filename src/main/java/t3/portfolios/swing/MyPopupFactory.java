/*
 * Decides per request whether a popup stays inside a portfolio frame. It finds the owner's window,
 * looks it up among the live SwingFramePortfolios and builds a MyPopup on that frame's root pane.
 * It also keeps the register of shown MyPopups, which their show and hide calls fill and empty and
 * which callers read only as copies. Every access to the map is synchronized on the factory.
 */
package t3.portfolios.swing;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

/**
 * Swing's shared popup factory once a SwingFramePortfolio exists: popups of components in our
 * frames are MyPopups shown inside the frame (and so inside its tile), kept per source root pane
 * until hidden; any other owner gets the default popup.
 */
class MyPopupFactory extends PopupFactory {

    /**
     * Holds no empty lists: a key is removed once its last popup is hidden or its frame forgotten.
     */
    private final HashMap<JRootPane, List<MyPopup>> popupsBySourceRootPane = new HashMap<JRootPane, List<MyPopup>>();

    @Override
    public Popup getPopup(Component owner, Component contents, int x, int y) {
        // A null owner, or contents that are not a JComponent, always get the default popup.
        if (owner != null && contents instanceof JComponent) {
            // An owner that is itself a window is used directly, because getWindowAncestor looks
            // only at the owner's parents.
            Window w = owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner);
            SwingFramePortfolio p = SwingFramePortfolio.forFrame(w);
            if (p != null) {
                return new MyPopup(this, p.frame.getRootPane(), (JComponent) contents, x, y);
            }
        }
        return super.getPopup(owner, contents, x, y);
    }

    /** the popups shown from rootPane now (a copy) */
    synchronized List<MyPopup> getPopupsForSourceRootPane(JRootPane rootPane) {
        List<MyPopup> l = popupsBySourceRootPane.get(rootPane);
        return l == null ? Collections.<MyPopup>emptyList() : new ArrayList<MyPopup>(l);
    }

    synchronized void shown(MyPopup p) {
        List<MyPopup> l = popupsBySourceRootPane.get(p.sourceRootPane);
        if (l == null) {
            l = new ArrayList<MyPopup>();
            popupsBySourceRootPane.put(p.sourceRootPane, l);
        }
        l.add(p);
    }

    synchronized void hidden(MyPopup p) {
        List<MyPopup> l = popupsBySourceRootPane.get(p.sourceRootPane);
        // Hiding a popup that was never registered, or whose frame was forgotten, changes nothing.
        if (l != null && l.remove(p) && l.isEmpty()) {
            popupsBySourceRootPane.remove(p.sourceRootPane);
        }
    }

    /** drops the popups of a frame that is disposed */
    synchronized void forget(JRootPane rootPane) {
        popupsBySourceRootPane.remove(rootPane);
    }
}
