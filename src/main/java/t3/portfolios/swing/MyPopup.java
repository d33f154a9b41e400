/*
 * Shows a popup's component inside the source frame's layered pane rather than in a separate
 * window. The constructor fixes its place once; show adds it and registers it with the factory,
 * and hide removes it and unregisters it. Both repaint the covered rectangle so the tile follows,
 * and the showing flag makes repeated show or hide calls do nothing.
 */
package t3.portfolios.swing;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.Popup;
import javax.swing.SwingUtilities;

/**
 * A popup shown from one of our frames: its contents go into the popup layer of the frame's
 * layered pane, kept inside the frame and so inside the tile. The contents are then in the
 * frame's root pane, so painting the root pane paints them, events under them reach them, and
 * their dirty regions are already in the root pane's coordinates. Used on the event dispatch
 * thread only.
 */
class MyPopup extends Popup {
    JComponent contents;

    private final MyPopupFactory factory;
    /** the root pane of the frame it is shown from */
    final JRootPane sourceRootPane;
    /** where it is shown, in the layered pane's (and the root pane's) coordinates */
    private final Rectangle bounds;
    private boolean showing = false;

    /**
     * @param x
     * @param y screen coordinates of the top left corner, as PopupFactory.getPopup takes them
     */
    MyPopup(MyPopupFactory factory, JRootPane sourceRootPane, JComponent contents, int x, int y) {
        this.factory = factory;
        this.sourceRootPane = sourceRootPane;
        this.contents = contents;
        JLayeredPane lp = sourceRootPane.getLayeredPane();
        Point p = new Point(x, y);
        SwingUtilities.convertPointFromScreen(p, lp);
        Dimension d = contents.getPreferredSize();
        // Clamps the popup so it fits in the layered pane where it can. For example, pane width
        // 400, popup width 150 and x 300 give x 250; a popup wider than the pane ends up at 0.
        p.x = Math.max(0, Math.min(p.x, lp.getWidth() - d.width));
        p.y = Math.max(0, Math.min(p.y, lp.getHeight() - d.height));
        // The size is the preferred size at construction; later changes to the contents do not
        // move or resize the popup.
        this.bounds = new Rectangle(p, d);
    }

    @Override
    public void show() {
        if (showing) return;
        showing = true;
        JLayeredPane lp = sourceRootPane.getLayeredPane();
        contents.setBounds(bounds); // first, so that nothing is repainted where it was
        // Index 0 puts it in front of anything already in the popup layer.
        lp.add(contents, JLayeredPane.POPUP_LAYER, 0);
        contents.validate();
        factory.shown(this);
        // the layered pane is showing (the contents may not count as visible yet), so this reaches the tile
        lp.repaint(bounds);
    }

    @Override
    public void hide() {
        if (!showing) return;
        showing = false;
        JLayeredPane lp = sourceRootPane.getLayeredPane();
        // Skipped when the contents are no longer a child of this layered pane.
        if (contents.getParent() == lp) lp.remove(contents);
        factory.hidden(this);
        // Repaints the area it covered so the tile shows what lies beneath.
        lp.repaint(bounds);
    }
}
