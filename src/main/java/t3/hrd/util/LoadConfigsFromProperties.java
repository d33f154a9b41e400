package t3.hrd.util;

import java.util.LinkedList;
import java.util.Properties;

import t3.hrd.input.PointInputDevice;
import t3.hrd.input.ShapeInputDevice;
import t3.hrd.renderer.BlendOptions;
import t3.hrd.renderer.ProjectorConfig;

/**
 * SKELETON - to be filled in.
 */
public class LoadConfigsFromProperties {
	private static final String TODO = "skeleton";

	public static LinkedList<PointInputDevice> loadPointInputDevicesFromProperties(int clientId, boolean failIfNone, Properties p) { throw new UnsupportedOperationException(TODO); }
	public static ShapeInputDevice loadShapeInputDeviceFromProperties(int clientId, Properties p) { throw new UnsupportedOperationException(TODO); }
	public static LinkedList<ProjectorConfig> loadProjectorConfigsFromProperties(Properties p) { throw new UnsupportedOperationException(TODO); }
	public static BlendOptions loadBlendOptionsFromProperties(Properties p) { throw new UnsupportedOperationException(TODO); }
}
