/*
 * Tests Calibrate's corner fitting from pen presses read from a file, its grid, and its test
 * patterns. Calls counts GL calls by name from the records logged under "javax.media.opengl".
 * tearDown removes every handler, resets the level and disposes all frames, so windows and counts
 * do not carry over between tests. The GUI tests run Calibrate on one thread and wait on GL counts
 * from another, polling with waitFor.
 */
package t3.hrd.util;

import static org.junit.Assert.*;
import static t3.hrd.renderer.HRDRendererTest.config;

import Jama.Matrix;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.*;

import org.junit.After;
import org.junit.Test;

import t3.hrd.input.FilePointInputDevice;
import t3.hrd.input.PointInputDevice;
import t3.hrd.renderer.*;

public class CalibrateTest {

	static final Logger GL_LOG = Logger.getLogger("javax.media.opengl");

	/** Counts the GL calls logged by the stand-in, by name. */
	static class Calls extends Handler {
		final Map<String, Integer> n = new ConcurrentHashMap<String, Integer>();

		Calls() {
			GL_LOG.setLevel(Level.FINEST);
			GL_LOG.addHandler(this);
		}

		public void publish(LogRecord r) {
			// The name is the text before the first '[' or '(', so a message such as
			// "gl.glVertex4d(…)" counts as "gl.glVertex4d".
			n.merge(r.getMessage().split("[\\[(]")[0], 1, Integer::sum);
		}

		int n(String glCall) {
			return n.getOrDefault("gl." + glCall, 0);
		}

		public void flush() {
		}

		public void close() {
		}
	}

	@After
	public void tearDown() {
		for (Handler h : GL_LOG.getHandlers()) {
			GL_LOG.removeHandler(h);
		}
		GL_LOG.setLevel(null);
		for (Frame f : Frame.getFrames()) {
			f.dispose();
		}
	}

	static void waitFor(java.util.function.BooleanSupplier b) throws InterruptedException {
		// Polls every 10 ms for up to about 20 s and returns quietly on timeout, so the caller's
		// own asserts report the failure.
		for (int i = 0; i < 2000 && !b.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
	}

	@Test(timeout = 30000)
	public void calibrateStoresTheCornersOfTheHomographyOfThePresses() throws Exception {
		Matrix h = new Matrix(new double[][] { { 400, 50, 1000 }, { 20, 300, 600 }, { 0.05, 0.02, 1 } });
		StringBuilder pen = new StringBuilder();
		for (Matrix w : Calibrate.getmWOGLcalibPointsClockwise()) {
			Matrix d = h.times(w);
			String xy = d.get(0, 0) / d.get(2, 0) + " " + d.get(1, 0) / d.get(2, 0);
			// Each calibration point is mapped through h and written twice, with a last field of 0
			// and then 1.
			pen.append(xy + " 0\n" + xy + " 1\n");
		}
		File f = File.createTempFile("pen", ".txt");
		f.deleteOnExit();
		Files.write(f.toPath(), pen.toString().getBytes());
		Properties props = new Properties();
		props.setProperty("pen.file", f.getPath());
		ProjectorConfig c = config(0);
		Calibrate.calibrate(c, new FilePointInputDevice(0, "pen.", props));
		// The expected corners are h applied to the WOGL corners, compared after dividing by w.
		Matrix[] corners = ProjectorTransforms.getmWOGLcornersClockwise();
		for (int i = 0; i < 4; i++) {
			Matrix e = h.times(corners[i]), a = c.mDESKcornersOfProjectorLimitClockwiseInWOGL[i];
			assertEquals(e.get(0, 0) / e.get(2, 0), a.get(0, 0) / a.get(2, 0), 1e-4);
			assertEquals(e.get(1, 0) / e.get(2, 0), a.get(1, 0) / a.get(2, 0), 1e-4);
		}
	}

	@Test(timeout = 30000)
	public void gridIsDrawnOnEachProjector() throws Exception {
		Calls calls = new Calls();
		Exception[] thrown = { null };
		Thread t = new Thread(() -> {
			try {
				Calibrate.showGrid(Arrays.asList(config(0), config(1000)));
			} catch (Exception e) {
				thrown[0] = e;
			}
		});
		t.start();
		// a line every 5 pixels each way, two vertices each, on both windows
		java.awt.DisplayMode m = java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[0].getDisplayMode();
		// (size + 4) / 5 is the ceiling of size/5 lines each way; with two vertices a line and two
		// windows, 1920x1080 gives 4 × (384 + 216) = 2400.
		int vertices = 2 * 2 * ((m.getWidth() + 4) / 5 + (m.getHeight() + 4) / 5);
		waitFor(() -> calls.n("glFrustum") == 2 && calls.n("glVertex4d") >= vertices);
		// showGrid would keep its windows a minute
		t.interrupt();
		t.join(5000);
		assertTrue(thrown[0] instanceof InterruptedException);
		assertTrue(calls.n("glVertex4d") >= vertices);
	}

	@Test(timeout = 60000)
	public void testPatternsMakeTheirTilesOnTheFirstFrameAndDrawThem() throws Exception {
		for (int white = 0; white < 2; white++) {
			Calls calls = new Calls();
			// Reset so the closer waits for this pass's renderer and not the last one's.
			Calibrate.hrd = null;
			Thread closer = new Thread(() -> {
				try {
					// Two glClear calls mean both windows have drawn their first frame; the daemon
					// flag keeps the thread from blocking exit if it never finishes.
					waitFor(() -> Calibrate.hrd != null && calls.n("glClear") >= 2);
				} catch (InterruptedException e) {
				}
				Calibrate.hrd.requestClose();
			});
			closer.setDaemon(true);
			closer.start();
			LinkedList<ProjectorConfig> configs = new LinkedList<ProjectorConfig>(Arrays.asList(config(0), config(1000)));
			BlendOptions bo = new BlendOptions(1, false, null);
			if (white == 1) {
				Calibrate.showTestWhite(configs, new LinkedList<PointInputDevice>(), false, bo);
			} else {
				Calibrate.showTestChecker(configs, new LinkedList<PointInputDevice>(), false, bo);
			}
			HRDRenderer hrd = Calibrate.hrd;
			// The white pattern has 4 tiles, and the checker adds a 40x50 grid of 2000.
			assertEquals(white == 1 ? 4 : 4 + 40 * 50, hrd.stateManager.tilesAndLinksInOrderReadOnly.size());
			// one texture per tile seen by each projector, and its mask
			int textures = 2;
			for (Projector p : hrd.projectors) {
				textures += p.tilesVisibleInThisProjectorsDeskSpaceImmutable.size();
			}
			assertEquals(textures, calls.n("glTexImage2D"));
			assertTrue(calls.n("glVertex4d") >= 4 * textures);
			tearDown();
		}
	}
}
