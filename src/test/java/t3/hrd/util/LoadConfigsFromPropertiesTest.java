/*
 * Loads the sample client.properties and inputsource.properties from the working directory and
 * checks what each LoadConfigsFromProperties loader builds from them. It then corrupts or removes
 * single keys and expects an IllegalArgumentException whose message names the key.
 */
package t3.hrd.util;

import static org.junit.Assert.*;
import static t3.hrd.util.LoadConfigsFromProperties.*;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.junit.Test;

import t3.hrd.input.FilePointInputDevice;
import t3.hrd.input.FileShapeInputDevice;
import t3.hrd.renderer.ProjectorConfig;

/** reads the sample properties at the project's root */
public class LoadConfigsFromPropertiesTest {

	static Properties load(String file) throws IOException {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			p.load(in);
		}
		return p;
	}

	@Test
	public void samplesLoad() throws Exception {
		Properties c = load("client.properties");
		ProjectorConfig pc = loadProjectorConfigsFromProperties(c).getFirst();
		assertFalse(pc.window_fullScreenExclusive);
		// Corner 1's y is 600 and corner 3's x is 1200.
		assertEquals(600, pc.mDESKcornersOfProjectorLimitClockwiseInWOGL[1].get(1, 0), 0);
		assertEquals(1200, pc.mDESKcornersOfProjectorLimitClockwiseInWOGL[3].get(0, 0), 0);
		assertEquals(1, loadBlendOptionsFromProperties(c).blackOut);
		// With false, a file without pointInputDevices gives an empty list.
		assertTrue(loadPointInputDevicesFromProperties(1, false, c).isEmpty());
		assertNull(loadShapeInputDeviceFromProperties(1, c));

		Properties i = load("inputsource.properties");
		assertTrue(loadPointInputDevicesFromProperties(2, true, i).getFirst() instanceof FilePointInputDevice);
		assertTrue(loadShapeInputDeviceFromProperties(2, i) instanceof FileShapeInputDevice);
	}

	static void assertFailsNaming(String key, Runnable r) {
		try {
			r.run();
			fail("no failure for " + key);
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(key));
		}
	}

	@Test
	public void badConfigsFailNamingTheKey() throws Exception {
		final Properties c = load("client.properties");
		// With true, the same missing key fails and the message names it.
		assertFailsNaming("pointInputDevices", () -> loadPointInputDevicesFromProperties(1, true, c));
		c.setProperty("projector0_flipsVert", "yes");
		assertFailsNaming("projector0_flipsVert", () -> loadProjectorConfigsFromProperties(c));
		c.setProperty("projector0_corners", "0 0 1");
		assertFailsNaming("projector0_corners", () -> loadProjectorConfigsFromProperties(c));
		c.remove("projector0_corners");
		assertFailsNaming("projector0_corners", () -> loadProjectorConfigsFromProperties(c));
		c.setProperty("pointInputDevices", "1");
		c.setProperty("pointInputDevice0_class", "java.lang.String");
		// A class that exists but is not a point input device is rejected, and the message names
		// its key.
		assertFailsNaming("pointInputDevice0_class", () -> loadPointInputDevicesFromProperties(1, false, c));
	}
}
