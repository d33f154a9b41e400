/*
 * Keeps, for each root pane, the union of every dirty rectangle Swing reports, converted into that
 * root pane's coordinates. After Swing's own painting pass, it asks each live swing frame
 * portfolio to repaint the part of that union that falls on its tile, with the dirty areas of its
 * popups merged in. addDirtyRegion and paintDirtyRegions share the map under this manager's
 * monitor. paintDirtyRegions swaps in a fresh map before painting, so regions added while painting
 * wait for the next pass.
 */
package t3.portfolios.swing;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/**
 * Repaint manager that records the dirty region of each root pane and, after
 * Swing has painted, triggers repaints of the matching tiles of the swing
 * frame portfolios.
 */
class VerboseRepaintManager extends RepaintManager {
    // dirty region per root pane, in the root pane's coordinates
    private HashMap<JRootPane, Rectangle> rootPaneToDirtyRegion = new HashMap<JRootPane, Rectangle>();
    
    private static final Logger logger = Logger.getLogger("t3.hrd.portfolios.swing");
    
    VerboseRepaintManager() {
        // Swing paints straight onto the components here, with no off-screen back buffer.
        this.setDoubleBufferingEnabled(false);
    }
    
    public synchronized void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
        JRootPane rootPane = c.getRootPane();
        // TODO: make this work for components that aren't in a JRootPane (e.g.
        // registering children of the desktopPane...)

        Rectangle r = this.rootPaneToDirtyRegion.get(rootPane);
        
        // adjust [x,y,w,h] in c's coordinates to [x,y,w,h] in rootPane's 
        // coordinates, including placing it inside any swing component frames
        // and desktopPanes that may be an ancestor of [c]
        
        // Normalise rectangles given with a negative width or height first.
        
        Rectangle r2 = new Rectangle(x, y, w, h);
        correctForNegativeWidthHeight(r2);

        // When the rectangle cannot be placed in the root pane's frame of reference, the region is
        // dropped entirely: it is neither recorded here nor passed on to Swing.
        if (!SwingFramePortfolio.adjustCoordsToFrameOfRefOfRootPane(r2, c)) return;
        
        // Regions only grow until the next paint pass; for example, (0,0,10,10) then (20,0,5,5)
        // become (0,0,25,10).
        if (r == null) {
            r = r2;
        } else {
            r = r.union(r2);
        }
        this.rootPaneToDirtyRegion.put(rootPane, r);
        
        // Swing still receives the rectangle in c's own coordinates, not the converted one.
        super.addDirtyRegion(c, x, y, w, h);
    }
    
    public void paintDirtyRegions(){
        HashMap<JRootPane, Rectangle> rootPaneToDirtyRegionCopy;

        synchronized (this) {
            // The collected map is taken and replaced under the lock, so addDirtyRegion calls made
            // during painting land in the new map.
            rootPaneToDirtyRegionCopy = this.rootPaneToDirtyRegion;
            this.rootPaneToDirtyRegion = new HashMap<JRootPane, Rectangle>();
        }
  
        // Swing paints its components first, so the tile repaints queued below follow that
        // painting.
        super.paintDirtyRegions();
                
        //repaint the rectangle on our own frames
        // TODO: keep a dedicated set not just a general list of swingFramePortfolios
        synchronized (SwingFramePortfolio.swingFramePortfoliosThreadSafe) {
            for (final SwingFramePortfolio p : SwingFramePortfolio.swingFramePortfoliosThreadSafe) {
                if (!p.isDestroyed()) {
                    Rectangle R = rootPaneToDirtyRegionCopy.get(p.frame.getRootPane());
                    // A frame with no dirty area of its own starts from an empty rectangle, so its
                    // popups' regions can still be merged in.
                    if (R == null) R = new Rectangle();
                    // merge in the dirty regions of popups shown from this frame
                    for (MyPopup pop:SwingFramePortfolio.mypf.getPopupsForSourceRootPane(p.frame.getRootPane())) {
                        Rectangle rr = rootPaneToDirtyRegionCopy.get(pop.contents.getRootPane());
                        
                        if (rr != null) {
                            // The popup's region is converted from the popup's root pane into the
                            // frame's root pane before the union.
                            rr = SwingUtilities.convertRectangle(pop.contents.getRootPane(), rr, p.frame.getRootPane());
                            
                            R = R.union(rr);
                        }
                    }
                    // The result is clipped to the tile; for example, (-5,10,50,50) on a 40x30
                    // tile becomes (0,10,40,20), and anything wholly outside ends up with no width
                    // or height and is skipped.
                    R = R.intersection(new Rectangle(0,0,
                            p.getTileWidthInTILE(), p.getTileHeightInTILE()));
                    if (R.height > 0 && R.width > 0) {
                        // The action runs later on another path, so it gets its own final
                        // reference to the clipped rectangle.
                        final Rectangle r = R;
                        p.portfolioServer.performActionAsynchronouslyByCurrentThread(new Runnable() {
                            public void run() {
                                // The portfolio may have been destroyed between queuing and
                                // running, so this is checked again.
                                if (!p.isDestroyed()) {
                                    p.triggerRepaintTile(r);
                                }
                            }
                        });
                    }
                }  
            }
        }
    }
    
    /**
     * Flips a rectangle given with a negative size in place so it covers the same area; for
     * example, (10,10,-4,-6) becomes (6,4,4,6).
     */
    public static void correctForNegativeWidthHeight(Rectangle r) {
        if (r.height < 0) {
            r.y += r.height;
            r.height = -r.height;
        }

        if (r.width < 0) {
            r.x += r.width;
            r.width = -r.width;
        }
    }
}
