package t3.hrd.renderer;

import java.awt.event.KeyEvent;
import java.util.LinkedList;
import java.util.List;

import t3.hrd.input.PointInputDevice;
import t3.hrd.input.ShapeInputDevice;
import t3.hrd.state.StateManager;

/**
 * SKELETON - to be filled in.
 */
public class HRDRenderer {
	private static final String TODO = "skeleton";

	public final int clientId;
	public final HRDRendererCallBacks callBacks;
	public final boolean mouseAsPointInputDevice;
	public final boolean shareTexturesBetweenContexts;
	public final StateManager stateManager;
	final StateListenerForHRDRenderer stateListener;
	/** in blacking order, as configured */
	public final List<Projector> projectors;
	/** the projector whose context owns shared textures, or null when textures are not shared */
	Projector shareTexturesBetweenContextsPrimaryProjector;
	final BlendOptions blendOptions;
	/** shown by the projectors as text; set by log messages */
	volatile String infoString;

	public HRDRenderer(int clientId, List<ProjectorConfig> projectorConfigs, HRDRendererCallBacks callBacks,
			LinkedList<PointInputDevice> pointInputDevices, ShapeInputDevice shapeInputDevice,
			boolean shareTexturesBetweenContexts, boolean mouseAsPointInputDevice, BlendOptions blendOptions)
			throws Projector.ProjectorOpeningException {
		throw new UnsupportedOperationException(TODO);
	}

	public void requestClose() { throw new UnsupportedOperationException(TODO); }
	public void requestForceRedrawAll() { throw new UnsupportedOperationException(TODO); }
	boolean keyPressed(KeyEvent e) { throw new UnsupportedOperationException(TODO); }
	public void doItSingleThreaded() { throw new UnsupportedOperationException(TODO); }
}
