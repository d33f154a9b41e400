/*
 * Exercises StateManager with backed, split and unbacked tiles, unwarped rects, links and cursors,
 * logging every StateListener callback through a proxy. Each log line is the callback name without
 * its "callback_" prefix, followed by its arguments formatted by f. f writes tiles as t<id>, split
 * components as c<offsetX>,<offsetY>, images as iWxH, rectangles as x,y,w,h and a Graphics2D by
 * its clip. The repaint callback also paints into the graphics it receives, so the unbacked test
 * can see which pixels reach the image.
 */
package t3.hrd.state;

import static org.junit.Assert.*;

import java.awt.*;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.List;
import org.junit.Test;

public class StateManagerTest {
	final List<String> log = new ArrayList<String>();
	Object[] last;
	final StateListener rec = (StateListener) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { StateListener.class }, (p, m, a) -> {
				// Filling from TILE x = 9 rightwards means only the image columns at tile x 9 or
				// more get painted.
				if (m.getName().equals("callback_repaintUnbackedTile"))
					((Graphics2D) a[3]).fillRect(9, 0, 100, 100); // owner paints in TILE coordinates
				// Keeps the arguments of the most recent callback for later inspection.
				last = a;
				// substring(9) drops the nine-character "callback_" prefix.
				StringBuilder s = new StringBuilder(m.getName().substring(9));
				for (Object o : a) s.append(' ').append(f(o));
				log.add(s.toString());
				return null;
			});

	String f(Object o) {
		if (o instanceof Tile) {
			Tile t = (Tile) o;
			return t.splitParent == null ? "t" + t.elementId : "c" + t.splitOffsetX + "," + t.splitOffsetY;
		}
		if (o instanceof BufferedImage) return "i" + ((BufferedImage) o).getWidth() + "x" + ((BufferedImage) o).getHeight();
		if (o instanceof UnwarpedRect) return f(((UnwarpedRect) o).r);
		if (o instanceof Rectangle) { Rectangle r = (Rectangle) o; return r.x + "," + r.y + "," + r.width + "," + r.height; }
		return o instanceof Graphics2D ? "g" + f(((Graphics2D) o).getClipBounds()) : String.valueOf(o);
	}

	static BufferedImage img(int w, int h, int argb) {
		BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		// Each pixel encodes its position as argb + 16x + y; for example (1,1) gives argb + 0x11.
		for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) b.setRGB(x, y, argb + x * 16 + y);
		return b;
	}

	@Test
	public void backedTileOpsAndRules() {
		StateManager sm = new StateManager(rec, true, true, 0, 0);
		Tile t = sm.opCreateTile(7, 10, 20, 3), s = sm.opCreateTile(8, 4, 4, 0);
		// A height of 20 is stored in an image 32 high, the next power of two.
		assertEquals(32, t.getImageForReadingOnlyNoPainting().getHeight());
		assertFalse(t.isVisible());
		t.opSetAff(1, 2, 3, 4, 0.5);
		t.opSetVisibility(true);
		s.opUpdateContents(1, 1, img(2, 2, 0xff000000), 0);
		// Copies a 2x1 block from s at (1,2) to t at (5,6), so t(6,6) takes s(2,2), which is the
		// image's (1,1) pixel, 0xff000011.
		t.opUpdateContentsByCopyingFromOtherTile(1, 2, 5, 6, 2, 1, s);
		assertEquals(0xff000011, t.getImageForReadingOnlyNoPainting().getRGB(6, 6));
		t.opCreateUnwarpedRect(new Rectangle(0, 0, 2, 2));
		UnwarpedRect u = t.opCreateUnwarpedRect(new Rectangle(5, 5, 2, 2));
		// Only the rect at 0,0 meets (1,1,2,2), so the one at 5,5 survives.
		t.opDestroyAllUnwarpedRectsIntersecting(new Rectangle(1, 1, 2, 2));
		assertEquals(Arrays.asList(u), t.getUnwarpedRectsReadOnly());
		assertEquals(Arrays.asList("createdTile t7 10 20 3", "createdTile t8 4 4 0", "updatedTileAff t7 1.0 2.0 3.0 4.0 0.5",
				"updatedTileVisibility t7 true", "updatedTileContents t8 1 1 i2x2 0",
				"updatedTileContentsByCopyingFromOtherTile t7 1 2 5 6 2 1 t8", "createdUnwarpedRect t7 0,0,2,2",
				"createdUnwarpedRect t7 5,5,2,2", "destroyedUnwarpedRectsIntersecting t7 1,1,2,2"), log);
		// Each call must throw: destroying a tile still visible, reusing id 8, looking up the
		// unknown id 9, and using MAX_ORDEREDELEMENT_ID as an id.
		for (Runnable r : new Runnable[] { () -> sm.opDestroyTile(t), () -> sm.opCreateTile(8, 1, 1, 0),
				() -> sm.getTileByIdForOp(9), () -> sm.opCreateTile(StateManager.MAX_ORDEREDELEMENT_ID, 1, 1, 0) })
			try { r.run(); fail(); } catch (IllegalArgumentException e) { }
		// The tile is hidden first, since destroying it while visible was rejected above.
		t.opSetVisibility(false);
		sm.opDestroyTile(t);
		assertTrue(t.isDestroyed());
		// Operations on a destroyed tile throw IllegalStateException.
		try { t.opSetVisibility(true); fail(); } catch (IllegalStateException e) { }
	}

	@Test
	public void splitTiles() {
		StateManager sm = new StateManager(rec, false, true, 64, 32);
		// The 70x40 tile splits into columns at x 0, 32 and 64 and rows at y 0 and 32, so the last
		// column is 6 wide and the last row 8 high.
		Tile a = sm.opCreateTile(1, 8, 8, 0), t = sm.opCreateTile(2, 70, 40, 0), b = sm.opCreateTile(3, 8, 8, 0);
		Tile[][] c = t.getSplitComponentsPackedByColForReadOnly();
		assertEquals(1, t.tileType);
		assertNull(t.getImageForReadingOnlyNoPainting());
		assertEquals("3 2 6 8 0", c.length + " " + c[0].length + " " + c[2][1].getWidth() + " " + c[2][1].getHeight() + " " + c[2][1].tileType);
		List<OrderedElement> comps = Arrays.asList(c[0][0], c[0][1], c[1][0], c[1][1], c[2][0], c[2][1]);
		List<OrderedElement> order = new ArrayList<>(Arrays.asList(a, t));
		order.addAll(comps);
		order.add(b);
		// Components follow their parent immediately in the element order.
		assertEquals(order, sm.tilesAndLinksInOrderReadOnly);
		// Reordering by id 3 moves b to the front, and the components stay right after t.
		sm.opReorderTilesAndLinksById(new int[] { 3 });
		assertEquals(b, sm.tilesAndLinksInOrderReadOnly.get(0));
		int i = sm.tilesAndLinksInOrderReadOnly.indexOf(t);
		assertEquals(comps, sm.tilesAndLinksInOrderReadOnly.subList(i + 1, i + 7));
		List<OrderedElement> before = new ArrayList<>(sm.tilesAndLinksInOrderReadOnly);
		// A duplicate id is rejected and leaves the order untouched.
		try { sm.opReorderTilesAndLinksById(new int[] { 1, 1 }); fail(); } catch (IllegalArgumentException e) { }
		assertEquals(before, sm.tilesAndLinksInOrderReadOnly);

		log.clear();
		t.opUpdateContents(30, 35, img(4, 2, 0xff000000), 0);
		// The 4x2 update at (30,35) covers tile x 30..33 and y 35..36, so column 0 gets local x 30
		// and column 32 gets local x 0, both at local y 3; the parent's event comes last.
		assertEquals(Arrays.asList("updatedTileContents c0,32 30 3 i2x2 0", "updatedTileContents c32,32 0 3 i2x2 0",
				"updatedTileContents t2 30 35 i4x2 0"), log);
		// Local (1,4) in c[1][1] is tile (33,36), which is the image's (3,1) pixel: 0xff000000 +
		// 48 + 1.
		assertEquals(0xff000031, c[1][1].getImageForReadingOnlyNoPainting().getRGB(1, 4));
		t.opSetAff(100, 50, 140, 80, Math.PI / 2);
		// c[0][0]'s centre (16,16) lies (-19,-4) from the tile centre (35,20); scaled by 2, with y
		// flipped, this is (-38,8), and a clockwise quarter turn gives (8,38), which plus (100,50)
		// is (108,88).
		assertEquals(108, c[0][0].getDESKcentreX(), 1e-9);
		assertEquals(88, c[0][0].getDESKcentreY(), 1e-9);
		// Each side is scaled by 2: 32 pixels give 64, and the 6-wide column gives 12.
		assertEquals("64.0 64.0 12.0", c[0][0].getDESKwidth() + " " + c[0][0].getDESKheight() + " " + c[2][1].getDESKwidth());
		t.opCreateUnwarpedRect(new Rectangle(40, 10, 4, 4));
		// x = 40 falls in the column starting at 32, so the rect moves to local x 8.
		assertEquals(new Rectangle(8, 10, 4, 4), c[1][0].getUnwarpedRectsReadOnly().get(0).r);
		sm.opDestroyTile(t);
		// Destroying the split tile removes its components from the order as well.
		assertEquals(Arrays.asList(b, a), sm.tilesAndLinksInOrderReadOnly);
		assertTrue(c[2][1].isDestroyed());
	}

	@Test
	public void unbackedRepaintIsClippedAndInTileCoordinates() {
		StateManager sm = new StateManager(rec, false, false, 0, 0);
		Tile t = sm.opCreateTile(5, 10, 10, 0);
		assertNull(t.getImageForReadingOnlyNoPainting());
		log.clear();
		// The 10x10 tile clips this request entirely, so nothing is logged.
		t.opRepaintUnbacked(new Rectangle(20, 0, 5, 5), 1);
		// Clipped to (8,0,2,3); the repaint callback gets a 2x3 image with a clip in TILE
		// coordinates, and a contents update follows.
		t.opRepaintUnbacked(new Rectangle(8, -2, 5, 5), 1);
		assertEquals(Arrays.asList("repaintUnbackedTile t5 8,0,2,3 i2x3 g8,0,2,3", "updatedTileContents t5 8 0 i2x3 1"), log);
		BufferedImage i = (BufferedImage) last[3];
		// Column 0 (tile x 8) stays 0, while column 1 (tile x 9) holds what the callback painted.
		assertEquals("0 " + 0xffffffff, i.getRGB(0, 2) + " " + i.getRGB(1, 2));
	}

	@Test
	public void placementLinksAndCursors() {
		StateManager sm = new StateManager(rec, false, true, 0, 0);
		Tile a = sm.opCreateTile(1, 4, 2, 0), b = sm.opCreateTile(2, 4, 2, 0);
		a.opSetAff(10, 20, 4, 2, Math.PI / 2);
		Rectangle2D r = a.getrDESKboundingBox();
		// A 4x2 tile turned a quarter becomes 2 wide and 4 high about (10,20).
		assertEquals("9 18 11 22", Math.round(r.getMinX()) + " " + Math.round(r.getMinY()) + " " + Math.round(r.getMaxX()) + " " + Math.round(r.getMaxY()));
		a.opSetAff(0, 0, 2, 2, 0);
		b.opSetAff(10, 0, 2, 2, 0);
		// The standard rect's (0,1) maps to x = -1, the left edge of a 2-wide tile centred at 0.
		assertEquals(-1, a.getTstandardRectToDESK().getMatrix2dHomogReadOnly().times(JOGLHelper.getMFromD(0, 1, 1)).get(0, 0), 1e-9);
		Link l = sm.opCreateLink(3, 0, Color.RED, a.getTstandardRectToDESK(), b.getTstandardRectToDESK());
		assertFalse(l.getmDESKpolyPoints().isEmpty());
		r = l.getrDESKboundingBox();
		assertEquals(1, r.getMinX(), 1e-6);
		// The link spans from a's right edge at 1 to b's left edge at 9.
		assertEquals(9, r.getMaxX(), 1e-6);
		Cursor cu = sm.opCreateCursor(4);
		assertNull(cu.getMostRecentPosition());
		for (int i = 0; i < 150; i++) cu.opCursorPos(i, 2, true);
		// After 150 positions, the most recent is the last one given.
		assertEquals(149, cu.getMostRecentPosition().mDESKpoint.get(0, 0), 0);
		sm.opDestroyCursor(cu);
		log.clear();
		// A destroyed cursor throws and sends no callback.
		try { cu.opCursorPos(0, 0, true); fail(); } catch (IllegalStateException e) { }
		assertTrue(log.isEmpty());
	}
}
