/*
 * Builds renderer and input configuration from one Properties object: projector configs with four
 * corner points each, blend options, and input devices created by reflection. Each device gets its
 * key prefix and the whole Properties, so it reads its own settings. Values checked here that are
 * malformed end in an IllegalArgumentException naming the key.
 */
package t3.hrd.util;

import java.util.LinkedList;
import java.util.Properties;

import Jama.Matrix;

import t3.hrd.input.PointInputDevice;
import t3.hrd.input.ShapeInputDevice;
import t3.hrd.renderer.BlendOptions;
import t3.hrd.renderer.ProjectorConfig;
import t3.hrd.state.JOGLHelper;

/**
 * Reads projector configs, blend options and input devices from properties. Keys:
 * <pre>
 * projectors=N
 * projector&lt;i&gt;_graphicsDeviceIndex    (i = 0..N-1)
 * projector&lt;i&gt;_fullScreenExclusive    true/false
 * projector&lt;i&gt;_corners                x0 y0 x1 y1 x2 y2 x3 y3: DESK corners clockwise from WOGL (-1,-1)
 * projector&lt;i&gt;_flipsVert, projector&lt;i&gt;_flipsHoriz   true/false
 * projector&lt;i&gt;_rotationClockwise      radians
 * blackOut=0/1/2, blend=true/false
 * pointInputDevices=N                  (absent means none)
 * pointInputDevice&lt;i&gt;_class           and that device's own keys, prefixed pointInputDevice&lt;i&gt;_
 * shapeInputDevice_class               (absent means none) and its own keys, prefixed shapeInputDevice_
 * </pre>
 * Devices are created through their public constructor (int clientId, String keyPrefix, Properties).
 */
public class LoadConfigsFromProperties {

  public static LinkedList<PointInputDevice> loadPointInputDevicesFromProperties(int clientId, boolean failIfNone, Properties p) {
    // An absent pointInputDevices key counts as zero devices, not as an error; failIfNone decides
    // whether zero is accepted.
    int n = p.getProperty("pointInputDevices") == null ? 0 : JOGLHelper.props_getInt(p, "pointInputDevices");
    if (n == 0 && failIfNone) {
      throw new IllegalArgumentException("No point input device configured (key pointInputDevices)");
    }
    LinkedList<PointInputDevice> devices = new LinkedList<PointInputDevice>();
    for (int i = 0; i < n; i++) {
      // Device i uses the prefix pointInputDevice<i>_, so its class key is, for example,
      // pointInputDevice0_class.
      devices.add((PointInputDevice) createDevice(clientId, "pointInputDevice" + i + "_", p, PointInputDevice.class));
    }
    return devices;
  }

  /** returns null if no shape input device is configured */
  public static ShapeInputDevice loadShapeInputDeviceFromProperties(int clientId, Properties p) {
    if (p.getProperty("shapeInputDevice_class") == null) {
      return null;
    }
    return (ShapeInputDevice) createDevice(clientId, "shapeInputDevice_", p, ShapeInputDevice.class);
  }

  public static LinkedList<ProjectorConfig> loadProjectorConfigsFromProperties(Properties p) {
    // Projectors are read as 0 to n-1 with no gaps, and n of 0 gives an empty list.
    int n = JOGLHelper.props_getInt(p, "projectors");
    LinkedList<ProjectorConfig> configs = new LinkedList<ProjectorConfig>();
    for (int i = 0; i < n; i++) {
      String k = "projector" + i + "_";
      ProjectorConfig c = new ProjectorConfig();
      c.graphicsDeviceIndex = JOGLHelper.props_getInt(p, k + "graphicsDeviceIndex");
      c.window_fullScreenExclusive = getBoolean(p, k + "fullScreenExclusive");
      // Numbers may be separated by any run of whitespace, but there must be exactly eight of
      // them.
      String[] d = JOGLHelper.props_getString(p, k + "corners").split("\\s+");
      if (d.length != 8) {
        throw new IllegalArgumentException("Key " + k + "corners needs 8 numbers, has " + d.length);
      }
      c.mDESKcornersOfProjectorLimitClockwiseInWOGL = new Matrix[4];
      // Corner j takes numbers 2j and 2j+1 as x and y, with 1.0 as the third value. For example,
      // "-1 -1 1 -1 1 1 -1 1" gives (-1,-1), (1,-1), (1,1), (-1,1).
      for (int j = 0; j < 4; j++) {
        c.mDESKcornersOfProjectorLimitClockwiseInWOGL[j] = JOGLHelper.getMFromD(
            parseDouble(k + "corners", d[2 * j]), parseDouble(k + "corners", d[2 * j + 1]), 1.0);
      }
      c.UOGLtoWOGLflipsVert = getBoolean(p, k + "flipsVert");
      c.UOGLtoWOGLflipsHoriz = getBoolean(p, k + "flipsHoriz");
      c.UOGLtoWOGLrotationClockwise = parseDouble(k + "rotationClockwise",
          JOGLHelper.props_getString(p, k + "rotationClockwise"));
      configs.add(c);
    }
    return configs;
  }

  public static BlendOptions loadBlendOptionsFromProperties(Properties p) {
    return new BlendOptions(JOGLHelper.props_getInt(p, "blackOut"), getBoolean(p, "blend"), null);
  }

  /**
   * Loads the class named by <prefix>class and calls its (int, String, Properties) constructor. An
   * unknown class, a missing constructor, or an exception inside the constructor all become one
   * IllegalArgumentException.
   */
  private static Object createDevice(int clientId, String keyPrefix, Properties p, Class<?> type) {
    String className = JOGLHelper.props_getString(p, keyPrefix + "class");
    Object device;
    try {
      device = Class.forName(className).getConstructor(int.class, String.class, Properties.class)
          .newInstance(clientId, keyPrefix, p);
    } catch (Exception e) {
      // An exception thrown inside the constructor arrives wrapped in InvocationTargetException;
      // unwrapping it puts the device's own error in the message and cause.
      Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
      throw new IllegalArgumentException("Cannot create the device " + keyPrefix + "class=" + className + ": " + cause, cause);
    }
    // The type check comes after construction, so a class of the wrong type has already run its
    // constructor when it is rejected.
    if (!type.isInstance(device)) {
      throw new IllegalArgumentException("Key " + keyPrefix + "class: " + className + " is not a " + type.getName());
    }
    return device;
  }

  /** reads true or false, failing with the key's name on anything else */
  public static boolean getBoolean(Properties p, String key) {
    String s = JOGLHelper.props_getString(p, key);
    // Only the exact lowercase words pass; "True", "yes" or "1" throw.
    if (!s.equals("true") && !s.equals("false")) {
      throw new IllegalArgumentException("Key " + key + " must be true or false, is " + s);
    }
    return s.equals("true");
  }

  private static double parseDouble(String key, String s) {
    try {
      return Double.parseDouble(s);
    } catch (NumberFormatException e) {
      // The NumberFormatException is not kept as the cause; the message carries the key and the
      // text instead.
      throw new IllegalArgumentException("Key " + key + ": not a number: " + s);
    }
  }
}
