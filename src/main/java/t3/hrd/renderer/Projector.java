/*
 * Opens an undecorated OpenGL window on one graphics device, forwards the canvas's keyboard and
 * mouse input to the renderer and its callbacks, and decides each frame whether this window must
 * repaint. The constructor builds the window through createOGLWindow, optionally sharing another
 * projector's GL context. Each frame, oncePerFrameRender updates the sets of tiles and links
 * overlapping this projector's desk rectangle from the state listener's change lists, and calls
 * canvas.display() only if something relevant changed. Buffer swapping is manual, so
 * oncePerFrameSwapBuffersIfNecessary must follow it.
 */
package t3.hrd.renderer;

import Jama.Matrix;

import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import javax.media.opengl.GLCanvas;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLContext;
import javax.media.opengl.GLEventListener;

import t3.hrd.input.KeyboardInput;
import t3.hrd.input.PointInputDeviceState;
import t3.hrd.state.JOGLHelper;
import t3.hrd.state.Link;
import t3.hrd.state.Tile;

public class Projector {
	
	private static final Logger logger = Logger.getLogger("t3.hrd.renderer");
	
	/**
	 * Supplies the desk rectangle used for the visibility tests and the mFBTtoDESK matrix used to
	 * map mouse positions into DESK space.
	 */
	public final ProjectorTransforms transforms;
	public final HRDRenderer hrdRenderer;
	
	    @SuppressWarnings("serial")
		public static class ProjectorOpeningException extends Exception {
			public ProjectorOpeningException(String s) {
				super(s);
			}
		}
	
	Frame frame;
	/**
	 * The frame's only component, taken from the frame in the constructor; another projector reads
	 * its context when sharing.
	 */
	GLCanvas canvas;
	
	/**
	 * Registered as the canvas's GLEventListener, so it is created before the window is opened.
	 */
	final ProjectorOpenGLCanvasRepainter openGLcanvasRepainter;
	
	
	/**
	 * Its bounds give the screen offset subtracted when converting mouse positions to framebuffer
	 * coordinates.
	 */
	private final GraphicsDevice graphicsDevice;
	
	
	
	
	//
	//If necessary, calculate once per frame:
	//	is anything visible in this Projector (not necessarily within its window, but in its DESK extents)
	//	is anything that IS visible in this Projector (not necessarily within its window, but in its DESK extents) changing visibility
	//	is anything that IS visible in this Projector changing position/orientation/scale
	//
	//On a redraw of this Projector's window, then, we can use this information.
	//The information is made available immutably so that the drawing code can use it, but it should only be calculated once per frame or the process gets costly.
	//
	//All this will only take place if the state listener suspects that something may have happened.
	//
	//The Projector's frame may be redrawn for other reasons, too.
	//
	private final   Set<Tile> tilesVisibleInThisProjectorsDeskSpace;
	private final   Set<Link> linksVisibleInThisProjectorsDeskSpace;
	
	/**
	 * Read-only views backed by the live sets, so callers see each frame's recalculation without a
	 * copy being made.
	 */
	public final Set<Link> linksVisibleInThisProjectorsDeskSpaceImmutable;
	public final Set<Tile> tilesVisibleInThisProjectorsDeskSpaceImmutable;

	
	/**
	 * shareContextWith, if not null, must already have its canvas set, because its GL context is
	 * read here; null gives an unshared context.
	 */
	Projector(ProjectorTransforms transforms, HRDRenderer hrd, Projector shareContextWith) throws ProjectorOpeningException {
	
		
		this.hrdRenderer = hrd;
		
		//We must be provided with the DESKT stuff by the user before the Projector can be created.
		this.transforms = transforms; 
		
		
		
		this.openGLcanvasRepainter = new ProjectorOpenGLCanvasRepainter(this);
		
		tilesVisibleInThisProjectorsDeskSpace=new HashSet<Tile>();
		linksVisibleInThisProjectorsDeskSpace=new HashSet<Link>();
		
		tilesVisibleInThisProjectorsDeskSpaceImmutable = (Collections.unmodifiableSet(tilesVisibleInThisProjectorsDeskSpace));
		linksVisibleInThisProjectorsDeskSpaceImmutable = (Collections.unmodifiableSet(linksVisibleInThisProjectorsDeskSpace));
		
		// The shared context is what lets textures be shared between projectors; with null the new
		// canvas gets its own context.
		frame = Projector.createOGLWindow(transforms.projectorConfig, openGLcanvasRepainter, shareContextWith!=null ? shareContextWith.canvas.getContext() : null);
		
		this.graphicsDevice = frame.getGraphicsConfiguration().getDevice();
		// Relies on createOGLWindow adding the GLCanvas as the frame's first component.
		canvas = (GLCanvas) frame.getComponent(0);
		
		frame.addWindowListener(
				new WindowAdapter() {
					public void windowClosed(WindowEvent e) {
						//nothing to do here; closing is handled in windowClosing
					}
					// Closing only asks the renderer to close; the frame is not disposed here, and
					// the windowClosed call does nothing.
					public void windowClosing(WindowEvent e) {
						Projector.this.hrdRenderer.requestClose();
						windowClosed(e);
					}
					// After the window is restored from being minimized, every projector is asked
					// to redraw.
					public void windowDeiconified(WindowEvent e) {
						Projector.this.hrdRenderer.requestForceRedrawAll();
					}
				}
				);
		canvas.addFocusListener(
				new FocusAdapter() {
					public void focusGained(FocusEvent e) {
						Projector.this.hrdRenderer.requestForceRedrawAll();
					}
				}
				);
		canvas.addKeyListener(
				new KeyListener() {
					
					// The renderer gets the first chance at a press; only presses it does not
					// handle reach the client callback. Alt selects person 1 instead of 0 and is
					// stripped from the modifiers, so Alt+Shift+A arrives as person 1 with only
					// the Shift bit.
					public void keyPressed(KeyEvent e) {
						boolean processed = Projector.this.hrdRenderer.keyPressed(e);
						if (!processed) {
							int personId = (e.getModifiersEx() & InputEvent.ALT_DOWN_MASK) != 0 ? 1 : 0;
							int modifiers = (e.getModifiersEx() & 
									(~InputEvent.ALT_DOWN_MASK) 
									& (~InputEvent.ALT_MASK)
									);
							Projector.this.hrdRenderer.callBacks.callback_keyboardInput(
									new KeyboardInput(Projector.this.hrdRenderer.clientId, personId, e.getKeyChar(), e.getKeyCode(), modifiers, KeyboardInput.MESSAGE_TYPE_PRESSED),
									Projector.this.hrdRenderer
									);
						}
					}
					// Typed and released keys skip the renderer and always go to the callback,
					// with the same Alt-to-person mapping.
					public void keyTyped(KeyEvent e) {
						int personId = (e.getModifiersEx() & InputEvent.ALT_DOWN_MASK) != 0 ? 1 : 0;
						int modifiers = (e.getModifiersEx() & 
								(~InputEvent.ALT_DOWN_MASK) 
								& (~InputEvent.ALT_MASK)
								);
						Projector.this.hrdRenderer.callBacks.callback_keyboardInput(
								new KeyboardInput(Projector.this.hrdRenderer.clientId, personId, e.getKeyChar(), e.getKeyCode(), modifiers, KeyboardInput.MESSAGE_TYPE_TYPED),
								Projector.this.hrdRenderer
								);
						
					}
					public void keyReleased(KeyEvent e) {
						int personId = (e.getModifiersEx() & InputEvent.ALT_DOWN_MASK) != 0 ? 1 : 0;
						int modifiers = (e.getModifiersEx() & 
								(~InputEvent.ALT_DOWN_MASK) 
								& (~InputEvent.ALT_MASK)
								);
						Projector.this.hrdRenderer.callBacks.callback_keyboardInput(
								new KeyboardInput(Projector.this.hrdRenderer.clientId, personId, e.getKeyChar(), e.getKeyCode(), modifiers, KeyboardInput.MESSAGE_TYPE_RELEASED),
								Projector.this.hrdRenderer
								);
						
					}
					
				}
				);
		// When mouseAsPointInputDevice is set, every mouse event becomes a point input device
		// state; otherwise the matching per-event callback receives it with this projector.
		canvas.addMouseListener(
				new MouseListener() {

					public void mouseClicked(MouseEvent e) {
						if (!dispatchMouseEventIfAsPointInputDevice(e)) {
							Projector.this.hrdRenderer.callBacks.callback_mouseClicked(e, Projector.this);
						}
					}

					public void mouseEntered(MouseEvent e) {
						if (!dispatchMouseEventIfAsPointInputDevice(e)) {
							Projector.this.hrdRenderer.callBacks.callback_mouseEntered(e, Projector.this);
						}
					}

					public void mouseExited(MouseEvent e) {
						if (!dispatchMouseEventIfAsPointInputDevice(e)) {
							Projector.this.hrdRenderer.callBacks.callback_mouseExited(e, Projector.this);
						}
					}

					public void mousePressed(MouseEvent e) {
						if (!dispatchMouseEventIfAsPointInputDevice(e)) {
							Projector.this.hrdRenderer.callBacks.callback_mousePressed(e, Projector.this);
						}
					}

					public void mouseReleased(MouseEvent e) {
						if (!dispatchMouseEventIfAsPointInputDevice(e)) {
							Projector.this.hrdRenderer.callBacks.callback_mouseReleased(e, Projector.this);
						}
					}
				}
				);
		canvas.addMouseMotionListener(
				new MouseMotionListener() {

					public void mouseDragged(MouseEvent e) {
						if (!dispatchMouseEventIfAsPointInputDevice(e)) {
							Projector.this.hrdRenderer.callBacks.callback_mouseDragged(e, Projector.this);
						}
					}

					public void mouseMoved(MouseEvent e) {
						if (!dispatchMouseEventIfAsPointInputDevice(e)) {
							Projector.this.hrdRenderer.callBacks.callback_mouseMoved(e, Projector.this);
						}
					}
				}
				);
	}
	
	/**
	 * Returns true when it has consumed the event. Buttons map to bits as left 1, right 2, middle
	 * 4, so dragging with left and right held gives 3. Because AWT clears a button's down mask on
	 * its own release event, releasing the only held button reports 0. Ctrl selects pen type 1,
	 * and Alt selects person 1.
	 */
	private boolean dispatchMouseEventIfAsPointInputDevice(MouseEvent e) {
		if (hrdRenderer.mouseAsPointInputDevice) {
			double[] dDESK = getDESKfromAWTMouseEvent(e);
			int buttons = 0;
			if ((e.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) != 0 ) {
				buttons|=1; 
			}
			if ((e.getModifiersEx() & InputEvent.BUTTON2_DOWN_MASK) != 0 ) {
				buttons|=4;
			}
			if ((e.getModifiersEx() & InputEvent.BUTTON3_DOWN_MASK) != 0 ) {
				buttons|=2;
			}
			int penType = (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0 ? 1 : 0; 
			int personId = (e.getModifiersEx() & InputEvent.ALT_DOWN_MASK) != 0 ? 1 : 0; 
			// The DESK result is homogeneous, so x and y are divided by its third element.
			PointInputDeviceState msg = new PointInputDeviceState(
					hrdRenderer.clientId, 
					penType, 
					personId, 
					true, 
					(dDESK[0] / dDESK[2]), 
					(dDESK[1] / dDESK[2]),
					buttons,
					null
			);
			hrdRenderer.callBacks.callback_pointInputDeviceStateChanged(msg, hrdRenderer);
			return true;
		} else return false;
	}

	/**
	 * The visibility sets are recalculated before the OR chain so they stay current even when
	 * forceRedraw short-circuits the rest, and so the tile-content check below uses this frame's
	 * set.
	 */
	void oncePerFrameRender(boolean forceRedraw) {
		
		
		boolean needToRedrawBecauseOfElVisOrAffChangeInOurDeskSpace = recalcElsInThisProjectorsDeskSpaceOncePerFrame();
		
		boolean needToRedraw = 
			forceRedraw 
			|| 
			needToRedrawBecauseOfElVisOrAffChangeInOurDeskSpace
			||
			hrdRenderer.stateListener.projectorNeedsRefreshingBecauseOfCursors(this)
			||
			isNecessaryToRedrawBecauseOfTileContentUpdate()
			||
			isNecessaryToRedrawBecauseSharingTexturesAndPrimary()
			||
			hrdRenderer.stateListener.elementOrderHasChanged
			||
			hrdRenderer.callBacks.callback_needToRepaintOverlay(this)
			;
		
		
		
		// display() renders into the back buffer only, because auto swap is turned off; the flag
		// tells the separate swap step whether there is anything new to show.
		if (needToRedraw) {
			canvas.display();
			needToSwapBuffers=true;
		} else {
			needToSwapBuffers=false;
		}
	}
	
	/**
	 * Set by oncePerFrameRender and cleared after a swap, so each rendered frame is swapped at
	 * most once.
	 */
	private boolean needToSwapBuffers = false;

	void oncePerFrameSwapBuffersIfNecessary() {
		if (needToSwapBuffers) {
			canvas.swapBuffers();
			needToSwapBuffers=false;
		}
	}
	
	/**
	 * Only tiles and links reported as changed are examined. A change causes a redraw if the
	 * element overlaps this projector now or did before, which covers moving within, entering and
	 * leaving. For example, a tile that moves out of the rectangle has was=true and now=false, so
	 * it triggers a redraw and is removed. A change wholly outside this projector causes none.
	 */
	private boolean recalcElsInThisProjectorsDeskSpaceOncePerFrame() {
		boolean needToRedraw=false;
		
		//recalc where tiles are in this projector's space
		for (Tile tile : hrdRenderer.stateListener.backedTilesWhoseAffineTransformsOrVisibilityOrUnwRectsHaveChanged) {
			// A tile counts only if it is visible and its DESK bounding box intersects the
			// non-blacked desk rectangle.
			boolean tileIsNowInThisProjectorsDeskSpace = tile.isVisible() && transforms.rDESKdeskSpaceAlignedNonBlackedRect.intersects(tile.getrDESKboundingBox());
			boolean tileWasOnThisProjectorsDeskSpace   = tilesVisibleInThisProjectorsDeskSpace.contains(tile);
			
			if (tileIsNowInThisProjectorsDeskSpace||tileWasOnThisProjectorsDeskSpace) {
				needToRedraw=true;
			}
			
			if (tileIsNowInThisProjectorsDeskSpace && !tileWasOnThisProjectorsDeskSpace) {
				tilesVisibleInThisProjectorsDeskSpace.add(tile);
			} else if (!tileIsNowInThisProjectorsDeskSpace && tileWasOnThisProjectorsDeskSpace) {
				tilesVisibleInThisProjectorsDeskSpace.remove(tile);
			}
		}
		
		//recalc where links are in this projector's space
		for (Link link : hrdRenderer.stateListener.linksWhoseAffineTransformsOrVisibilityHaveChanged) {
			boolean wasOnThisProjector = linksVisibleInThisProjectorsDeskSpace.contains(link);
			// Links are tested by bounding box intersection alone.
			boolean isNowOnThisProjector = transforms.rDESKdeskSpaceAlignedNonBlackedRect.intersects(link.getrDESKboundingBox());
			
			if (wasOnThisProjector||isNowOnThisProjector) {
				needToRedraw=true;
			}
			
			if (!wasOnThisProjector && isNowOnThisProjector) {
				linksVisibleInThisProjectorsDeskSpace.add(link);
			} else if (wasOnThisProjector && !isNowOnThisProjector) {
				linksVisibleInThisProjectorsDeskSpace.remove(link);
			}
		}
		
		return needToRedraw;
	}
	
	/**
	 * Only the primary projector of texture sharing is affected. It redraws whenever any backed
	 * tile changes visibility or content, even outside its own desk space.
	 */
	private boolean isNecessaryToRedrawBecauseSharingTexturesAndPrimary() {
		boolean needToRedraw=false;
		
		if (hrdRenderer.shareTexturesBetweenContextsPrimaryProjector==this) {
			if (hrdRenderer.stateListener.backedTilesWhoseVisibilityHasChanged.size()!=0
					||
					hrdRenderer.stateListener.tileContentUpdatesForBackedTiles.size()!=0
					) {
				needToRedraw=true;
			}
		}
		
		return needToRedraw;
	}
	
	/**
	 * True if any content-updated tile is in this projector's visible set. The loop does not stop
	 * at the first match.
	 */
	private boolean isNecessaryToRedrawBecauseOfTileContentUpdate() {
		boolean needToRedrawBecauseOfTileContent=false;
		
		//redraw if any updated tile is visible in this projector's desk space
		for (StateListenerForHRDRenderer.TileContentUpdate u : hrdRenderer.stateListener.tileContentUpdatesForBackedTiles) {
			if (tilesVisibleInThisProjectorsDeskSpace.contains(u.tile)) {
				needToRedrawBecauseOfTileContent = true;
			}
		}
		
		return needToRedrawBecauseOfTileContent;
	}
	
	
	/**
	 * Hides and disposes the frame; the renderer is not notified from here.
	 */
	void close() {
		frame.setVisible(false);
		frame.dispose();
	}
	
	/**
	 * Gets a 3 element array from an AWT mouse event on this projector.
	 * These are the d1, d2, and d3 coordinates in DESK space.
	 * This method does not get the current "state" of the mouse itself; it's intended to translate an awt.MouseEvent into these coords.
	 * @param e
	 * @return 3element array of doubles
	 */
	private double[] getDESKfromAWTMouseEvent (MouseEvent e) {
		// Moves the event into screen coordinates, then flips y by subtracting from the component
		// height. For example, a component at screen (1024,0) with height 768 and an event at
		// (10,20) gives (1034,748), and with device bounds at x=1024, y=0 the framebuffer point is
		// (10,748).
		Point eventComponentOrigin = e.getComponent().getLocationOnScreen();
		int xInOneBigScreenSpace = e.getX()+eventComponentOrigin.x;
		int yInOneBigScreenSpace = e.getComponent().getHeight()-(e.getY()+eventComponentOrigin.y);
		
		int xInFBspace = xInOneBigScreenSpace - graphicsDevice.getDefaultConfiguration().getBounds().x;
		int yInFBspace = yInOneBigScreenSpace - graphicsDevice.getDefaultConfiguration().getBounds().y;
		
		// A homogeneous column (x, y, 1) is multiplied by the framebuffer-to-DESK matrix.
		Matrix mFBeventCoords = JOGLHelper.getMFromD(xInFBspace, yInFBspace, 1.0);
		
		return JOGLHelper.getDFromM(transforms.mFBTtoDESK.times(mFBeventCoords));
	}
	
	public static Frame createOGLWindow(
			ProjectorConfig c,
			GLEventListener r,
			GLContext shareWith
	) throws ProjectorOpeningException {
		GraphicsDevice graphicsDevice;

		try {
			// An out-of-range device index is reported as an IllegalArgumentException, not a
			// ProjectorOpeningException.
			graphicsDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[c.graphicsDeviceIndex];
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new IllegalArgumentException("No such GraphicsDevice with index "+c.graphicsDeviceIndex);	
		}

		// Opening is refused unless the JVM property is exactly "true".
		if (
				!(System.getProperty("sun.java2d.noddraw") !=null	&& System.getProperty("sun.java2d.noddraw").equals("true"))
		) {
			throw new ProjectorOpeningException("Need to run jvm with -Dsun.java2d.noddraw=true");
		}
		
		Frame frame = new Frame("Display", graphicsDevice.getDefaultConfiguration());
		frame.setUndecorated(true);
		
		//since we need to have a visible Frame in order to render...
		
		final GLCanvas canvas = new GLCanvas(new GLCapabilities(), null, shareWith, graphicsDevice);
		
		
		// Repaint events are ignored and swaps are manual, so drawing happens only through
		// display() and swapBuffers() calls.
		canvas.setIgnoreRepaint(true);
		canvas.setAutoSwapBufferMode(false);

		canvas.addGLEventListener(r);
		
		// Turning off focus traversal keys lets Tab and Shift+Tab reach the key listeners instead
		// of moving focus.
		canvas.setFocusTraversalKeysEnabled(false);	

		frame.add(canvas);
		
		// The frame is placed at the device's origin and sized to its display mode, so it covers
		// that whole screen.
		frame.setLocation(graphicsDevice.getDefaultConfiguration().getBounds().x, graphicsDevice.getDefaultConfiguration().getBounds().y);

		frame.setSize(graphicsDevice.getDisplayMode().getWidth(),graphicsDevice.getDisplayMode().getHeight());
		if (c.window_fullScreenExclusive) {
			graphicsDevice.setFullScreenWindow(frame);
			// setFullScreenWindow can silently fall back, so the result is checked and a refusal
			// fails the opening.
			if (graphicsDevice.getFullScreenWindow()!=frame) {
				throw new ProjectorOpeningException("Asked for full screen exclusive and didn't get it on device "+graphicsDevice.getIDstring());
			}
		}

		frame.setVisible(true);

		// Checked after the frame is visible; on a mismatch the frame is disposed before throwing
		// so no window is left open.
		if (canvas.getGraphicsConfiguration().getDevice()!=graphicsDevice) {
			frame.dispose();
			throw new ProjectorOpeningException("We asked for device "+graphicsDevice.getIDstring()+" and got device "+canvas.getGraphicsConfiguration().getDevice().getIDstring());
		}
		
		//want it to help us get the keyboard after creating a fullscreen frame.
		frame.requestFocus();
		// Focus is requested so keyboard events reach the canvas listeners once the window
		// appears.
		canvas.requestFocusInWindow();
		
		return frame;
	}
	
}
