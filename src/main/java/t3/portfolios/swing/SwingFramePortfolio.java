/*
 * Bridges the portfolio server's state thread and Swing's event dispatch thread. Construction and
 * tile painting run on the EDT while the state thread waits (onEDT); keyboard and mouse events are
 * queued with invokeLater and the state thread carries on. Pointer input drives a small mouse
 * state machine: a press records its button and place and enters drag mode. Drag-mode events
 * become drags, presses and releases, and releasing the first button, or ending the mode, sends a
 * release plus a click unless the pointer moved too far.
 */
package t3.portfolios.swing;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.PopupFactory;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import t3.hrd.input.KeyboardInput;
import t3.portfolios.PointInputDevice;
import t3.portfolios.Portfolio;
import t3.portfolios.PortfolioCommonBehaviour;
import t3.portfolios.PortfolioEvent;
import t3.portfolios.PortfolioServer;

/**
 * A portfolio whose tile shows a Swing JFrame (add components to getFrame() as to any frame).
 * The tile is the frame's root pane: TILE coordinates are the root pane's. Painting the tile
 * paints the root pane (with the popups shown from it, see MyPopup); VerboseRepaintManager
 * turns Swing's repaints into repaints of the tile. Pointer events on the tile go to the frame
 * as mouse events (Swing then hands them to the component under them), a press holding the
 * pointer (drag mode) until its release; keyboard events go to the frame's focus owner.
 * <p>
 * Swing needs the frame showing (popups ask where their invoker is on screen, and keep inside
 * the screen), so the frame is shown, undecorated, at (0,0) of the server's display, then put
 * below all other windows (on Xvfb without a window manager that is where it stays). A press
 * that focuses one of its components may take that display's keyboard focus.
 */
public class SwingFramePortfolio extends Portfolio {

    /** the live ones; synchronize on the list to iterate it */
    public static final List<SwingFramePortfolio> swingFramePortfoliosThreadSafe =
            Collections.synchronizedList(new ArrayList<SwingFramePortfolio>());
    /** Swing's shared popup factory once the first one is made; used on the event dispatch thread */
    static MyPopupFactory mypf;

    /** as in AWT on X11, a press moved this far (pixels, either way) makes no click on its release */
    private static final int CLICK_SMUDGE = 4;

    /**
     * Set once, from the EDT run in the constructor; it is still null while Portfolio's
     * constructor runs.
     */
    final JFrame frame;

    // the press that entered drag mode; state thread only
    private boolean fdopButtonDown = false;
    /**
     * The TILE position of the press and of the last event, the press's button bit and the buttons
     * last held, kept so that a release can be made up when drag mode ends without one.
     */
    private int fdopPidButton, pressTILEx, pressTILEy, lastTILEx, lastTILEy, lastPidButtons;
    /**
     * Cleared once the pointer leaves the smudge square around the press; it decides whether the
     * release also sends a click.
     */
    private boolean clickAllowed;

    /** Makes the frame and shows it; call on the portfolio server's state thread. */
    public SwingFramePortfolio(PortfolioServer ps, Portfolio parent, PortfolioCommonBehaviour commonBehaviour,
            final int tileWidth, final int tileHeight, int tileFlags, int portfolioFlags) {
        super(false, ps, parent, commonBehaviour, true, tileWidth, tileHeight, tileFlags, portfolioFlags);
        // The one-element array lets the EDT runnable hand the frame back to this thread; because
        // onEDT waits, f[0] is set before it is read below.
        final JFrame[] f = new JFrame[1];
        onEDT(new Runnable() {
            public void run() {
                // Only the first portfolio installs the shared popup factory and the repaint
                // manager. mypf doubles as the flag and is read and written on the EDT only.
                if (mypf == null) {
                    // Swing's popups grab the display's pointer; ours are driven by the tile's events only, and
                    // a grab would take the pointer from the other windows there (a render client on the same
                    // display) and close the popup at their first press
                    if (System.getProperty("sun.awt.disablegrab") == null) {
                        System.setProperty("sun.awt.disablegrab", "true");
                    }
                    mypf = new MyPopupFactory();
                    PopupFactory.setSharedInstance(mypf);
                    RepaintManager.setCurrentManager(new VerboseRepaintManager());
                }
                JFrame fr = new JFrame();
                fr.setUndecorated(true);
                // Showing the frame or moving it then does not ask for focus.
                fr.setAutoRequestFocus(false);
                // The frame has the tile's size, so one pixel of the root pane is one pixel of the
                // tile.
                fr.setBounds(0, 0, tileWidth, tileHeight);
                // Swing lays out nothing added once a frame shows until asked (ForcedUpdateSwing adds then)
                fr.getContentPane().addContainerListener(new ContainerAdapter() {
                    @Override
                    public void componentAdded(ContainerEvent e) {
                        ((JComponent) e.getContainer()).revalidate();
                    }
                });
                fr.setVisible(true);
                fr.toBack();
                f[0] = fr;
            }
        });
        frame = f[0];
        // Registered only after the frame exists, so forFrame never meets a portfolio with a null
        // frame.
        swingFramePortfoliosThreadSafe.add(this);
        // Asked for only now that frame is set; before that, painting the tile returns without
        // drawing.
        triggerRepaintEntireTile();
    }

    public JFrame getFrame() { return frame; }

    /** the live one showing w, or null */
    static SwingFramePortfolio forFrame(Window w) {
        // A synchronizedList must be locked by hand while it is iterated.
        synchronized (swingFramePortfoliosThreadSafe) {
            for (SwingFramePortfolio p : swingFramePortfoliosThreadSafe) {
                // Compares by identity. A null w matches nothing, since every listed frame is
                // non-null.
                if (p.frame == w) return p;
            }
        }
        return null;
    }

    /**
     * Converts r in place from c's coordinates to those of c's root pane. Walks c's parents only
     * (no locks), as Swing adds dirty regions on any thread.
     *
     * @return false, leaving r as it was, when c has no root pane
     */
    static boolean adjustCoordsToFrameOfRefOfRootPane(Rectangle r, JComponent c) {
        JRootPane rootPane = c.getRootPane();
        if (rootPane == null) {
            return false;
        }
        // Adds the offset of c and of each ancestor below the root pane. For example, a component
        // at (10,5) inside one at (0,30) that is the root pane's child shifts r by (10,35).
        for (Component a = c; a != rootPane; a = a.getParent()) {
            r.x += a.getX();
            r.y += a.getY();
        }
        return true;
    }

    @Override
    public void destroyThisAndAllDescendants() {
        // Removed from the list after the base has destroyed it, so forFrame stops finding it. The
        // register entry and the frame are dropped later on the EDT, where mypf is used.
        super.destroyThisAndAllDescendants();
        swingFramePortfoliosThreadSafe.remove(this);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Forgotten first, so the factory's register no longer holds this root pane once
                // the frame is disposed.
                mypf.forget(frame.getRootPane());
                frame.dispose();
            }
        });
    }

    /** Paints region r of the root pane on the event dispatch thread; the state thread waits. */
    @Override
    public void customRepaintTileForThisPortfolioNotChildren(final Rectangle r, BufferedImage update, final Graphics2D g) {
        if (frame == null) return; // called from Portfolio's constructor
        onEDT(new Runnable() {
            public void run() {
                // Paints into a copy, so the clip and any state set while painting stay off the
                // caller's Graphics.
                Graphics2D g2 = (Graphics2D) g.create();
                try {
                    // clip intersects with any clip already on g, so painting stays inside both.
                    g2.clip(r);
                    frame.getRootPane().paint(g2);
                } finally {
                    g2.dispose();
                }
            }
        });
    }

    @Override
    protected boolean customProcessEventForThisPortfolioNotChildren(PortfolioEvent e, boolean weAreSecondaryTarget) {
        if (e.eventType == PortfolioEvent.EVENTTYPE_KEYBOARD) {
            // A keyboard event without input is left unhandled.
            if (e.keyboardInput == null) return false;
            final KeyboardInput k = e.keyboardInput;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // The most recent focus owner reaches the component last focused in the frame,
                    // even while the frame is not the focused window.
                    Component c = frame.getMostRecentFocusOwner();
                    if (c == null) return;
                    // Any message type other than pressed or typed is sent as a release.
                    int id = k.messageType == KeyboardInput.MESSAGE_TYPE_PRESSED ? KeyEvent.KEY_PRESSED
                            : k.messageType == KeyboardInput.MESSAGE_TYPE_TYPED ? KeyEvent.KEY_TYPED : KeyEvent.KEY_RELEASED;
                    // Typed events carry VK_UNDEFINED as their key code, as AWT requires for
                    // KEY_TYPED.
                    c.dispatchEvent(new KeyEvent(c, id, System.currentTimeMillis(), k.modifiers,
                            id == KeyEvent.KEY_TYPED ? KeyEvent.VK_UNDEFINED : k.keyCode, k.keyChar));
                }
            });
            return true;
        }
        // one pointer at a time: while one holds a button here, the others' events are not taken
        if (!e.positionAndButtonsKnown || fdopButtonDown) return false;
        // The frame is undecorated, so root pane and frame coordinates coincide, and these TILE
        // coordinates go to the frame as they are.
        int x = e.getTILEx(this), y = e.getTILEy(this);
        // Only button bits that have an AWT button (1, 2, 4) start a press; any other button falls
        // through unhandled.
        if (e.eventType == PortfolioEvent.EVENTTYPE_BUTTON_PRESSED && awtButton(e.pidButton) != MouseEvent.NOBUTTON) {
            fdopButtonDown = true;
            fdopPidButton = e.pidButton;
            clickAllowed = true;
            pressTILEx = lastTILEx = x;
            pressTILEy = lastTILEy = y;
            lastPidButtons = e.pidButtons;
            dispatchMouseEvent(MouseEvent.MOUSE_PRESSED, x, y, e.pidButtons, e.pidButton);
            enterFDOPmode(e, e.pidButton);
            return true;
        } else if (e.eventType == PortfolioEvent.EVENTTYPE_POINTER_MOVED && e.pidButtons == 0) {
            dispatchMouseEvent(MouseEvent.MOUSE_MOVED, x, y, 0, 0);
            return true;
        }
        return false;
    }

    @Override
    protected void customProcessFDOPevent(PortfolioEvent e, double PORTxWhenEnteredFDOPmode, double PORTyWhenEnteredFDOPmode) {
        // After releaseFDOPbutton, fdopButtonDown is false, so the remaining events of the mode
        // are ignored.
        if (!e.positionAndButtonsKnown || !fdopButtonDown) return; // the end of the mode releases
        int x = e.getTILEx(this), y = e.getTILEy(this);
        // A move that leaves the TILE position unchanged sends nothing.
        if (e.eventType == PortfolioEvent.EVENTTYPE_POINTER_MOVED && (x != lastTILEx || y != lastTILEy)) {
            // With a press at (100,100), a move to (103,97) keeps the click, but one to (104,100)
            // cancels it for the rest of the press.
            if (Math.abs(x - pressTILEx) >= CLICK_SMUDGE || Math.abs(y - pressTILEy) >= CLICK_SMUDGE) {
                clickAllowed = false;
            }
            // Drags name no button; the buttons held travel in the modifiers only.
            dispatchMouseEvent(MouseEvent.MOUSE_DRAGGED, x, y, e.pidButtons, 0);
        } else if (e.eventType == PortfolioEvent.EVENTTYPE_BUTTON_PRESSED) {
            // A second button pressed during the drag is passed on without changing which button
            // ends the mode.
            dispatchMouseEvent(MouseEvent.MOUSE_PRESSED, x, y, e.pidButtons, e.pidButton);
        } else if (e.eventType == PortfolioEvent.EVENTTYPE_BUTTON_RELEASED) {
            // Only the button that started the mode ends it and may click; the others just
            // release.
            if (e.pidButton == fdopPidButton) {
                releaseFDOPbutton(x, y, e.pidButtons);
            } else {
                dispatchMouseEvent(MouseEvent.MOUSE_RELEASED, x, y, e.pidButtons, e.pidButton);
            }
        }
        // Updated on every event, so a made-up release uses the last position and buttons.
        lastTILEx = x;
        lastTILEy = y;
        lastPidButtons = e.pidButtons;
    }

    @Override
    protected void customProcessEndOfFDOPmode(PointInputDevice pid, int pidButton) {
        if (fdopButtonDown) {
            // the release did not come as an event (or the pointer was lost): release where it was last
            releaseFDOPbutton(lastTILEx, lastTILEy, lastPidButtons & ~fdopPidButton);
        }
    }

    private void releaseFDOPbutton(int x, int y, int pidButtons) {
        // Cleared first, so the same press cannot be released twice, once by its event and again
        // when the mode ends.
        fdopButtonDown = false;
        dispatchMouseEvent(MouseEvent.MOUSE_RELEASED, x, y, pidButtons, fdopPidButton);
        if (clickAllowed) {
            // The click follows the release with the same position and buttons.
            dispatchMouseEvent(MouseEvent.MOUSE_CLICKED, x, y, pidButtons, fdopPidButton);
        }
    }

    /**
     * Queues a mouse event at TILE (x,y) for the frame on the event dispatch thread; the frame hands
     * it on to the component under it (or holding the drag) in that component's coordinates.
     *
     * @param pidButtons the buttons held after the event
     * @param pidButton the button pressed or released, else 0
     */
    private void dispatchMouseEvent(final int id, final int x, final int y, int pidButtons, int pidButton) {
        // Bit 1 maps to the left button, 2 to the right and 4 to the middle. For example,
        // pidButtons 3 gives BUTTON1_DOWN_MASK | BUTTON3_DOWN_MASK.
        final int modifiersEx = ((pidButtons & 1) != 0 ? InputEvent.BUTTON1_DOWN_MASK : 0)
                | ((pidButtons & 2) != 0 ? InputEvent.BUTTON3_DOWN_MASK : 0)
                | ((pidButtons & 4) != 0 ? InputEvent.BUTTON2_DOWN_MASK : 0);
        final int button = awtButton(pidButton);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The click count is 0 for moves and drags and 1 otherwise, so every click is a
                // single click. The popup-trigger flag is set on right-button presses only.
                frame.dispatchEvent(new MouseEvent(frame, id, System.currentTimeMillis(), modifiersEx, x, y,
                        id == MouseEvent.MOUSE_MOVED || id == MouseEvent.MOUSE_DRAGGED ? 0 : 1,
                        id == MouseEvent.MOUSE_PRESSED && button == MouseEvent.BUTTON3, button));
            }
        });
    }

    /**
     * Matches the masks in dispatchMouseEvent; 0, a combination of bits or any other value gives
     * NOBUTTON.
     */
    private static int awtButton(int pidButton) {
        switch (pidButton) {
        case 1: return MouseEvent.BUTTON1;
        case 2: return MouseEvent.BUTTON3;
        case 4: return MouseEvent.BUTTON2;
        default: return MouseEvent.NOBUTTON;
        }
    }

    /** runs r on the event dispatch thread and waits for it */
    private static void onEDT(Runnable r) {
        // Runs directly when already on the EDT, because invokeAndWait throws when called from
        // that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            // Rethrows the runnable's own exception, rather than the InvocationTargetException,
            // wrapped in a RuntimeException.
            throw new RuntimeException(e.getCause());
        }
    }
}
