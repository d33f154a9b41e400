/*
 * Owns a StateManager and the projectors that draw it, and runs a frame loop: poll the input
 * devices, call callback_oncePerFrame, then, holding the StateManager's monitor, render every
 * projector, swap their buffers and clear the listener's per-frame record. Close and full-redraw
 * requests are volatile flags that any thread may set and the loop reads once a frame. With
 * texture sharing the first projector owns the textures and the others borrow its map. Closing
 * always runs the two closing callbacks around closing the projectors, even when the loop ends by
 * an exception.
 */
package t3.hrd.renderer;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import t3.hrd.input.InputDeviceException;
import t3.hrd.input.PointInputDevice;
import t3.hrd.input.ShapeInputDevice;
import t3.hrd.state.StateManager;
import t3.hrd.util.FPSLimiter;

/**
 * Renders the desk state of its own StateManager (backed tiles) on one or more projectors, and
 * turns input from the devices and the projector windows into callbacks. The frame loop runs on
 * the thread that calls doItSingleThreaded; window input arrives on the AWT event thread.
 */
public class HRDRenderer {
	private static final Logger logger = Logger.getLogger("t3.hrd.renderer");

	/** tiles larger than this are split into components of SPLIT_DIMENSION_FOR_TILE_IMAGES */
	public static final int MAX_DIMENSION_FOR_TILE_IMAGES = 2048;
	public static final int SPLIT_DIMENSION_FOR_TILE_IMAGES = 1024;
	/** the frame loop runs at most about 60 frames a second */
	private static final long MS_BETWEEN_FRAMES = 16;

	public final int clientId;
	public final HRDRendererCallBacks callBacks;
	public final boolean mouseAsPointInputDevice;
	public final StateManager stateManager;
	/**
	 * Records this frame's state changes, such as tile content updates, for the projectors; it is
	 * cleared only after all of them have drawn.
	 */
	final StateListenerForHRDRenderer stateListener;
	/** in blacking order, as configured */
	public final List<Projector> projectors;
	/** the projector whose context owns shared textures, or null when textures are not shared */
	Projector shareTexturesBetweenContextsPrimaryProjector;
	final BlendOptions blendOptions;
	/** shown by the projectors as text; set by log messages */
	volatile String infoString;

	private final List<PointInputDevice> pointInputDevices;
	private final ShapeInputDevice shapeInputDevice;
	/**
	 * Volatile because Escape sets it on the AWT event thread while the frame loop reads it.
	 */
	private volatile boolean closeRequested = false;
	/** the first frame draws every projector */
	private volatile boolean forceRedrawAllRequested = true;

	public HRDRenderer(int clientId, List<ProjectorConfig> projectorConfigs, HRDRendererCallBacks callBacks,
			LinkedList<PointInputDevice> pointInputDevices, ShapeInputDevice shapeInputDevice,
			boolean shareTexturesBetweenContexts, boolean mouseAsPointInputDevice, BlendOptions blendOptions)
			throws Projector.ProjectorOpeningException {
		this.clientId = clientId;
		this.callBacks = callBacks;
		this.pointInputDevices = pointInputDevices;
		this.shapeInputDevice = shapeInputDevice;
		this.mouseAsPointInputDevice = mouseAsPointInputDevice;
		this.blendOptions = blendOptions;
		this.stateListener = new StateListenerForHRDRenderer(this);
		this.stateManager = new StateManager(stateListener, true, true, MAX_DIMENSION_FOR_TILE_IMAGES,
				SPLIT_DIMENSION_FOR_TILE_IMAGES);

		// The non-blacked areas of all projectors must be known before any of them draws.
		List<ProjectorTransforms> transforms = new ArrayList<ProjectorTransforms>();
		for (ProjectorConfig c : projectorConfigs) {
			transforms.add(new ProjectorTransforms(c));
		}
		ProjectorTransforms.setNonBlackedAreas(transforms, blendOptions);

		List<Projector> ps = new ArrayList<Projector>();
		// The read-only view is assigned before the loop fills the list, so it always reflects ps;
		// a Projector that reads it while being constructed sees only the projectors built before
		// it.
		this.projectors = Collections.unmodifiableList(ps);
		for (ProjectorTransforms t : transforms) {
			Projector primary = ps.isEmpty() ? null : ps.get(0);
			// The first projector gets no primary; with sharing on, each later one is given the
			// first.
			ps.add(new Projector(t, this, shareTexturesBetweenContexts ? primary : null));
		}
		// Set only after every projector has been built, so it is null while their constructors
		// run.
		this.shareTexturesBetweenContextsPrimaryProjector = shareTexturesBetweenContexts && !ps.isEmpty() ? ps.get(0) : null;
		logger.info("Opened " + ps.size() + " projector(s)");
	}

	/** Ends the frame loop after the current frame; may be called from any thread. */
	public void requestClose() {
		closeRequested = true;
	}

	/** Makes the next frame redraw every projector; may be called from any thread. */
	public void requestForceRedrawAll() {
		forceRedrawAllRequested = true;
	}

	/**
	 * The renderer's own keys: Escape asks to close.
	 * @return true if the key was used here
	 */
	boolean keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			logger.info("Escape pressed; closing");
			requestClose();
			return true;
		}
		return false;
	}

	/**
	 * Runs the frame loop until requestClose, then closes the projectors.
	 */
	public void doItSingleThreaded() {
		FPSLimiter fpsLimiter = new FPSLimiter(MS_BETWEEN_FRAMES);
		try {
			while (!closeRequested) {
				pollInputDevices();
				callBacks.callback_oncePerFrame();
				// A request arriving while the projectors draw is kept for the next frame.
				boolean forceRedrawAll = forceRedrawAllRequested;
				forceRedrawAllRequested = false;
				// Holding the StateManager's monitor keeps state changes made under the same lock
				// from landing halfway through drawing.
				synchronized (stateManager) {
					for (Projector p : projectors) {
						p.oncePerFrameRender(forceRedrawAll);
					}
					// All projectors draw before any of them swaps, so their new frames appear
					// together instead of each right after its own draw.
					for (Projector p : projectors) {
						p.oncePerFrameSwapBuffersIfNecessary();
					}
					// Cleared only after every projector drew, since each one's texture update
					// reads the same list of this frame's content updates.
					stateListener.clear();
				}
				try {
					fpsLimiter.oneFrame();
				} catch (InterruptedException e) {
					logger.info("Frame loop interrupted; closing");
					// The interrupt flag is restored for later code and the loop ends after this
					// frame.
					Thread.currentThread().interrupt();
					requestClose();
				}
			}
		} finally {
			// Also reached when a callback or an input device throws; the exception carries on
			// after the projectors are closed.
			callBacks.callback_closingBeforeLastOGL();
			for (Projector p : projectors) {
				p.close();
			}
			callBacks.callback_closingAfterWindowsClosed();
		}
	}

	private void pollInputDevices() {
		try {
			for (PointInputDevice d : pointInputDevices) {
				if (d.updateState()) {
					// A clone, so the callback keeps a snapshot that the device's next update
					// cannot change.
					callBacks.callback_pointInputDeviceStateChanged(d.state.clone(), this);
				}
			}
			if (shapeInputDevice != null && shapeInputDevice.updateState()) {
				// A null shape device is skipped; the state object goes to the callback as is, not
				// copied.
				callBacks.callback_shapeInputDeviceStateChanged(shapeInputDevice.state, this);
			}
		} catch (InputDeviceException e) {
			// Unchecked, so it leaves doItSingleThreaded through the finally block, which still
			// closes the projectors.
			throw new RuntimeException(e);
		}
	}
}
