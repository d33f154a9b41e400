/*
 * Runs an HRDRenderer against real AWT windows and intercepts its callbacks and GL calls through
 * dynamic proxies. config gives each projector a 1000x1000 DESK square, so config(0) and
 * config(1000) sit side by side along x. callBacks logs every callback and runs a hook once per
 * frame. capture wraps a projector's GL so each call is logged and then forwarded, and named pulls
 * out the argument arrays of one call name. The first test runs the whole loop single-threaded and
 * feeds it a tile, a mouse press and Escape from the frame hook. The other two tests step frames
 * by hand and count glClear calls to see which projector redrew.
 */
package t3.hrd.renderer;

import static org.junit.Assert.*;

import Jama.Matrix;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.event.*;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.media.opengl.GL;

import org.junit.Test;

import t3.hrd.input.PointInputDevice;
import t3.hrd.input.PointInputDeviceState;
import t3.hrd.state.Cursor;
import t3.hrd.state.JOGLHelper;
import t3.hrd.state.Tile;

public class HRDRendererTest {

	/** a window on screen 0 showing the DESK square (x0,0)-(x0+1000,1000) */
	public static ProjectorConfig config(double x0) {
		ProjectorConfig c = new ProjectorConfig();
		c.window_fullScreenExclusive = false;
		// Corners go clockwise from (x0,0) up to (x0,1000) and across to x0+1000, so the second
		// window's left edge is the first window's right edge.
		c.mDESKcornersOfProjectorLimitClockwiseInWOGL = new Matrix[] { pt(x0, 0), pt(x0, 1000), pt(x0 + 1000, 1000), pt(x0 + 1000, 0) };
		return c;
	}

	static Matrix pt(double x, double y) {
		// A homogeneous column with w = 1.
		return JOGLHelper.getMFromD(x, y, 1);
	}

	/** Records the callbacks (name, arguments) and runs onFrame once a frame. */
	static HRDRendererCallBacks callBacks(final List<Object[]> calls, final Runnable onFrame) {
		// One handler serves every method of the interface: it logs the method name with its
		// arguments and answers false where a boolean is expected and null otherwise.
		return (HRDRendererCallBacks) Proxy.newProxyInstance(HRDRenderer.class.getClassLoader(), new Class<?>[] { HRDRendererCallBacks.class }, (o, m, a) -> {
			calls.add(new Object[] { m.getName(), a });
			if (m.getName().equals("callback_oncePerFrame")) {
				onFrame.run();
			}
			// Returning null for a boolean method would fail when the proxy unboxes it, so false
			// is returned there.
			return m.getReturnType() == boolean.class ? false : null;
		});
	}

	/** Records the GL calls (name, arguments) of a projector. */
	static List<Object[]> capture(Projector p) {
		final List<Object[]> l = new ArrayList<Object[]>();
		// The original GL is read before setGL so the proxy forwards to it; forwarding to the
		// projector's current GL would reach the proxy itself and recurse.
		final GL gl = p.canvas.getGL();
		p.canvas.setGL((GL) Proxy.newProxyInstance(GL.class.getClassLoader(), new Class<?>[] { GL.class }, (o, m, a) -> {
			l.add(new Object[] { m.getName(), a });
			// Forwarding the real result keeps rendering unchanged while every call is logged.
			return m.invoke(gl, a);
		}));
		return l;
	}

	static List<Object[]> named(List<Object[]> l, String name) {
		List<Object[]> r = new ArrayList<Object[]>();
		for (Object[] c : l) {
			if (c[0].equals(name)) {
				// Keeps only the argument array; for a call with no arguments the proxy passes
				// null, so an entry can be null.
				r.add((Object[]) c[1]);
			}
		}
		return r;
	}

	static Tile tile(HRDRenderer h, double x) {
		Tile t = h.stateManager.opCreateTileAutogenerateId(100, 50, 0);
		// Centred at (x,500), 200x100 in DESK, rotated 0.5 rad; it must be made visible, or the
		// projectors skip it.
		t.opSetAff(x, 500, 200, 100, 0.5);
		t.opSetVisibility(true);
		return t;
	}

	@Test(timeout = 20000)
	public void frameLoopUploadsAndDrawsATileTakesInputAndClosesOnEscape() throws Exception {
		// A copy-on-write list, because input callbacks are added from the AWT thread while the
		// frame loop is adding its own.
		final List<Object[]> calls = new CopyOnWriteArrayList<Object[]>();
		// One-slot arrays let the lambda reach a renderer built after it and bump the frame count.
		final HRDRenderer[] h = new HRDRenderer[1];
		final int[] frame = { 0 };
		Runnable onFrame = () -> {
			// Frame 0 creates and fills the tile, and frame 2 injects the input; Escape ends the
			// loop, so exactly three frames run, as asserted below.
			if (frame[0] == 0) {
				tile(h[0], 300).opUpdateContents(0, 0, new BufferedImage(100, 50, BufferedImage.TYPE_INT_ARGB), 0);
			} else if (frame[0] == 2) {
				Canvas c = h[0].projectors.get(0).canvas;
				// A press at the canvas centre maps to about DESK (500,500); with both buttons
				// down the reported state has buttons == 3.
				c.getMouseListeners()[0].mousePressed(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0,
						InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK, c.getWidth() / 2, c.getHeight() / 2, 1, false));
				c.getKeyListeners()[0].keyPressed(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
			}
			frame[0]++;
		};
		PointInputDevice pen = new PointInputDevice() {
			public boolean updateState() {
				// Only the first poll reports a change, so the pen's state-changed callback comes
				// exactly once.
				if (state != null) {
					return false;
				}
				state = new PointInputDeviceState(7, 0, 0, true, 42, 43, 0, null);
				return true;
			}
		};
		h[0] = new HRDRenderer(7, Arrays.asList(config(0)), callBacks(calls, onFrame), new LinkedList<PointInputDevice>(Arrays.asList(pen)),
				null, false, true, new BlendOptions(0, false, null));
		Projector p = h[0].projectors.get(0);
		// Captured before the loop starts, so the log includes the first frame's uploads.
		List<Object[]> gl = capture(p);
		h[0].doItSingleThreaded();

		assertEquals(3, frame[0]);
		// input may come from the AWT thread at any time
		List<Object> names = calls.stream().map(c -> c[0]).filter(n -> !n.toString().contains("Input")).collect(Collectors.toList());
		assertEquals(Arrays.asList("callback_closingBeforeLastOGL", "callback_closingAfterWindowsClosed"), names.subList(names.size() - 2, names.size()));
		assertFalse(p.frame.isDisplayable());
		// the pen's state is passed as a copy; the mouse (pressed with left and right) as a pen too
		PointInputDeviceState penState = null, mouse = null;
		for (Object[] a : named(calls, "callback_pointInputDeviceStateChanged")) {
			PointInputDeviceState s = (PointInputDeviceState) a[0];
			if (s.DESKx == 42) {
				assertNull(penState);
				penState = s;
			} else if (s.buttons == 3) {
				mouse = s;
			}
		}
		// A different object from the device's own field carries the same values.
		assertTrue(penState != pen.state && penState.DESKy == 43);
		// The tolerance of 2 absorbs pixel rounding of the centre press.
		assertEquals(500, mouse.DESKx, 2);
		assertEquals(500, mouse.DESKy, 2);

		// the tile's 128x64 texture is uploaded, then bound and drawn as a quad at the tile's place
		Object[] tex = named(gl, "glTexImage2D").get(1);
		assertEquals(Arrays.asList(128, 64), Arrays.asList(tex[3], tex[4]));
		List<Object[]> coords = named(gl, "glTexCoord2d"), vs = named(gl, "glVertex4d");
		// 49/64 is the image's last row index, 49, over the 64-row texture height.
		assertEquals(49 / 64.0, (Double) coords.get(0)[1], 1e-9);
		double[][] standard = { { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 1 } };
		for (int k = 0; k < 4; k++) {
			// Corner k of the standard square, scaled to 200x100 about the centre; for k = 1, dx =
			// 100 and dy = -50 are turned 0.5 rad clockwise with y up and added to (300,500).
			double dx = 200 * (standard[k][0] - 0.5), dy = 100 * (standard[k][1] - 0.5);
			double x = 300 + Math.cos(0.5) * dx + Math.sin(0.5) * dy, y = 500 - Math.sin(0.5) * dx + Math.cos(0.5) * dy;
			Object[] v = vs.get(k);
			// This projector maps DESK 0..1000 to TOGL -1..1, hence x/500 - 1; each glVertex4d
			// value is divided by w, and z lands at -1.
			assertEquals(x / 500 - 1, (Double) v[0] / (Double) v[3], 1e-9);
			assertEquals(y / 500 - 1, (Double) v[1] / (Double) v[3], 1e-9);
			assertEquals(-1, (Double) v[2] / (Double) v[3], 1e-9);
		}
	}

	/** Runs one frame by hand; returns for each projector whether it redrew. */
	static String frame(HRDRenderer h, List<Object[]> gl0, List<Object[]> gl1) {
		// Each redraw clears once, so glClear counts taken before and after tell which projectors
		// redrew.
		int n0 = named(gl0, "glClear").size(), n1 = named(gl1, "glClear").size();
		for (Projector p : h.projectors) {
			// true is passed only while neither projector has ever cleared, which forces the very
			// first frame to draw.
			p.oncePerFrameRender(n0 + n1 == 0);
		}
		// Cleared after every projector has rendered, so the next frame sees only changes made
		// since.
		h.stateListener.clear();
		// Two digits, one per projector; for example "10" means projector 0 redrew once and
		// projector 1 did not.
		return (named(gl0, "glClear").size() - n0) + "" + (named(gl1, "glClear").size() - n1);
	}

	static BufferedImage image() {
		return new BufferedImage(8, 4, BufferedImage.TYPE_INT_ARGB);
	}

	@Test(timeout = 20000)
	public void redrawsProjectorsWhoseDeskSpaceHasChangesAndKeepsTexturesThere() throws Exception {
		HRDRenderer h = new HRDRenderer(0, Arrays.asList(config(0), config(1000)), callBacks(new ArrayList<Object[]>(), () -> {}),
				new LinkedList<PointInputDevice>(), null, false, false, new BlendOptions(1, false, null));
		List<Object[]> gl0 = capture(h.projectors.get(0)), gl1 = capture(h.projectors.get(1));
		assertEquals("11", frame(h, gl0, gl1));
		Tile t = tile(h, 500);
		// The tile at x = 500 lies only in the first square.
		assertEquals("10", frame(h, gl0, gl1));
		t.opUpdateContents(3, 2, image(), 0);
		assertEquals("10", frame(h, gl0, gl1));
		// Arguments 2 to 5 of glTexSubImage2D are the x/y offset and width/height of the 8x4
		// update placed at (3,2).
		assertEquals(Arrays.asList(3, 2, 8, 4), Arrays.asList(named(gl0, "glTexSubImage2D").get(0)).subList(2, 6));
		t.opSetAff(1500, 500, 200, 100, 0);
		// Moving the tile to 1500 redraws both projectors: projector 0 frees the tile's texture,
		// and projector 1 uploads its mask and then the tile.
		assertEquals("11", frame(h, gl0, gl1));
		assertEquals(1, named(gl0, "glDeleteTextures").size());
		assertEquals(2, named(gl1, "glTexImage2D").size());
		t.opUpdateContents(0, 0, image(), 0);
		assertEquals("01", frame(h, gl0, gl1));
		// a reorder alone redraws both; the new cursor is skipped while its display type is invisible
		Cursor c = h.stateManager.opCreateCursorAutogenerateId();
		h.stateManager.opReorderTilesAndLinksById(new int[] { t.elementId });
		// The new cursor alone would not show, so the "11" comes from the reorder.
		assertEquals("11", frame(h, gl0, gl1));
		// a trail whose every slot is fresh is drawn once round, 99 segments
		c.opSetCursorOptions(Color.RED, Cursor.DISPLAYTYPE_TRAIL);
		for (int i = 0; i < 100; i++) {
			// 100 consecutive positions give 99 segments between neighbours, each drawn with its
			// own GL_LINES begin.
			c.opCursorPos(i, 500, true);
		}
		int lines = named(gl0, "glBegin").size();
		assertEquals("11", frame(h, gl0, gl1));
		assertEquals(99, named(gl0, "glBegin").subList(lines, named(gl0, "glBegin").size()).stream().filter(a -> a[0].equals(GL.GL_LINES)).count());
		// points in DESK space map to TOGL as the drawing does
		ProjectorTransforms pt = h.projectors.get(1).transforms;
		// Projector 1 covers x 1000..2000, so x = 1500 maps to 0 and y = 1000 maps to the top, 1.
		assertArrayEquals(new double[] { 0, 1, -1, 1 }, pt.dDESKtoDTOGL(new double[] { 1500, 1000, 1 }), 1e-9);
		assertArrayEquals(new double[] { -1, -1, -1, 1 }, pt.dDESKsTodTOGLs(new double[][] { { 1000, 0, 1 } })[0], 1e-9);
		for (Projector p : h.projectors) {
			p.close();
		}
	}

	/**
	 * Expects textures to be shared, with projector 0's texture used by all projectors and any
	 * update redrawing every projector.
	 */
	@Test
	public void sharedTexturesArePrimarysAndItRedrawsOnAnyUpdate() throws Exception {
		HRDRenderer h = new HRDRenderer(0, Arrays.asList(config(0), config(1000)), callBacks(new ArrayList<Object[]>(), () -> {}),
				new LinkedList<PointInputDevice>(), null, true, false, new BlendOptions(0, false, null));
		List<Object[]> gl0 = capture(h.projectors.get(0)), gl1 = capture(h.projectors.get(1));
		frame(h, gl0, gl1);
		Tile t = tile(h, 1500);
		// The tile at 1500 lies only in projector 1's square, yet both projectors redraw.
		assertEquals("11", frame(h, gl0, gl1));
		t.opUpdateContents(0, 0, image(), 0);
		assertEquals("11", frame(h, gl0, gl1));
		// The sub-image upload happens once, on projector 0, even though the tile is not in its
		// square.
		assertEquals(1, named(gl0, "glTexSubImage2D").size());
		// the second projector uploads only its mask and draws the tile with the primary's texture
		assertEquals(1, named(gl1, "glTexImage2D").size());
		assertEquals(1, named(gl1, "glGenTextures").size());
		// Argument 1 of glGenTextures is the int array that receives the names; call 0 is the
		// mask, so call 1 is the tile's texture.
		int tileTexture = ((int[]) named(gl0, "glGenTextures").get(1)[1])[0];
		// Argument 1 of glBindTexture is the texture name, so projector 1 binds projector 0's
		// texture.
		assertTrue(named(gl1, "glBindTexture").stream().anyMatch(a -> a[1].equals(tileTexture)));
		for (Projector p : h.projectors) {
			p.close();
		}
	}
}
