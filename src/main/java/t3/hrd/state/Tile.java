/*
 * Keeps one tile's size, desk placement, visibility, unwarped rects and, when backed, its pixels,
 * and reports each op* change to stateManager.stateListener after applying it. Placement is stored
 * as centre, size and clockwise angle, with the derived transform and bounding box cached until
 * the next placement. A tile too large for one image is split at construction into a column-major
 * grid of component tiles. Content, placement, visibility and rect ops are forwarded to each
 * component in its own TILE coordinates. Every op refuses to run once the tile is destroyed.
 */
package t3.hrd.state;

import Jama.Matrix;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * A rectangular image placed on the desk, as represented in a specific <code>StateManager</code>.
 * <p>
 * TILE space is the image's pixel space (x right, y down, (0,0)-(w,h)); TILE (x,y) is the point
 * (x/w, 1-y/h) of the standard rect, which getTstandardRectToDESK maps onto the desk.
 * <p>
 * tileType 0: drawn as one tile; backed tiles (stateManager.backTiles) keep an image, unbacked
 * ones (the server side) keep none and are repainted by their owner (opRepaintUnbacked).
 * tileType 1: a backed tile larger than stateManager.maxDimensionForTileImages; it keeps no image
 * itself but is split into components of tileType 0, to which its ops are passed on.
 */
public class Tile extends OrderedElement {
	private static final Logger logger = Logger.getLogger("t3.hrd.state");

	public final int tileType;

	private final int w, h, flags;
	/**
	 * Both start false; visible changes only through opSetVisibility, and destroyed only through
	 * destroyed().
	 */
	private boolean visible, destroyed;
	/**
	 * Placement in DESK units: centre, size and clockwise rotation.
	 */
	private double DESKcentreX, DESKcentreY, DESKwidth, DESKheight, thetaClockwise;
	/** caches, null until asked for after the last opSetAff */
	private ScaRotTraTransformImmutable tStandardRectToDESK;
	private Rectangle2D rDESKboundingBox;
	private final List<UnwarpedRect> unwarpedRects = new ArrayList<UnwarpedRect>();
	private final List<UnwarpedRect> unwarpedRectsReadOnly = Collections.unmodifiableList(unwarpedRects);
	/** backing image (backed tiles of tileType 0 only), of at least w x h */
	private final BufferedImage image;
	/** tileType 1 only: components packed by column */
	private final Tile[][] splitComponents;
	/** for a component: its parent and the TILE position of its top-left in the parent */
	final Tile splitParent;
	/**
	 * Null and zero for a top-level tile.
	 */
	final int splitOffsetX, splitOffsetY;

	Tile(StateManager stateManager, int elId, int w, int h, int flags) {
		this(stateManager, elId, w, h, flags, null, 0, 0);
	}

	private Tile(StateManager sm, int elId, int w, int h, int flags, Tile splitParent, int splitOffsetX, int splitOffsetY) {
		super(sm, elId);
		this.w = w;
		this.h = h;
		this.flags = flags;
		this.splitParent = splitParent;
		this.splitOffsetX = splitOffsetX;
		this.splitOffsetY = splitOffsetY;
		// Starts unrotated at the origin with the pixel size as desk size. setAff is used rather
		// than opSetAff, so nothing is reported during construction.
		setAff(0, 0, w, h, 0);
		// Splitting needs backing, a non-zero limit and a side over that limit; e.g. a limit of
		// 1024 and a 3000 x 800 tile give type 1.
		tileType = sm.backTiles && sm.maxDimensionForTileImages != 0
				&& (w > sm.maxDimensionForTileImages || h > sm.maxDimensionForTileImages) ? 1 : 0;
		if (tileType == 1) {
			int split = sm.splitDimensionForTileImages;
			image = null;
			// Ceiling division: with split 1024, a 3000 x 800 tile gets 3 columns and 1 row, the
			// last column being 3000 - 2048 = 952 wide.
			splitComponents = new Tile[(w + split - 1) / split][(h + split - 1) / split];
			for (int col = 0; col < splitComponents.length; col++)
				for (int row = 0; row < splitComponents[col].length; row++)
					splitComponents[col][row] = new Tile(sm, elId, Math.min(split, w - col * split),
							Math.min(split, h - row * split), flags, this, col * split, row * split);
			// Components are placed without any listener callbacks.
			placeComponents(false);
		} else {
			splitComponents = null;
			// Unbacked tiles get no image. With power-of-two sizes, a 600 x 300 tile gets a 1024 x
			// 512 image, of which only the top-left 600 x 300 is used.
			image = !sm.backTiles ? null : sm.usePowersOfTwoForTileImages
					? createCompatibleBufferedImage(JOGLHelper.getNearestPowerOfTwoGE(w), JOGLHelper.getNearestPowerOfTwoGE(h))
					: createCompatibleBufferedImage(w, h);
		}
	}

	public int getWidth() { return w; }
	public int getHeight() { return h; }
	public int getFlags() { return flags; }
	public boolean isVisible() { return visible; }
	public boolean isDestroyed() { return destroyed; }
	public double getDESKcentreX() { return DESKcentreX; }
	public double getDESKcentreY() { return DESKcentreY; }
	public double getDESKwidth() { return DESKwidth; }
	public double getDESKheight() { return DESKheight; }
	public double getThetaClockwise() { return thetaClockwise; }
	public List<UnwarpedRect> getUnwarpedRectsReadOnly() { return unwarpedRectsReadOnly; }
	/**
	 * Returns the array itself, not a copy; it is null unless tileType is 1.
	 */
	public Tile[][] getSplitComponentsPackedByColForReadOnly() { return splitComponents; }

	/** Maps the standard rect (0,0)-(1,1) onto the tile's place on the desk. */
	public ScaRotTraTransformImmutable getTstandardRectToDESK() {
		// The standard rect is shifted so its centre is at the origin, then scaled to the DESK
		// size, rotated and moved to the centre; unrotated, (0,0) lands at the centre minus half
		// the size.
		if (tStandardRectToDESK == null)
			tStandardRectToDESK = new ScaRotTraTransformImmutable(
					JOGLHelper.get2hmScaRotTra(DESKwidth, DESKheight, thetaClockwise, DESKcentreX, DESKcentreY)
					.times(JOGLHelper.get2hmTranslation(-0.5, -0.5)));
		return tStandardRectToDESK;
	}

	public Rectangle2D getrDESKboundingBox() {
		if (rDESKboundingBox == null)
			rDESKboundingBox = new ScaRotTraRectangle(getTstandardRectToDESK().getMatrix2dHomogReadOnly())
					.getRScaRotTraBoundingBoxReadOnly();
		return rDESKboundingBox;
	}

	public BufferedImage createCompatibleBufferedImage(int w, int h) {
		// Always ARGB, so with AlphaComposite.Src the alpha channel is copied exactly.
		return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
	}

	/** The backing image (its used extent is w x h from the top-left), or null if there is none. */
	public BufferedImage getImageForReadingOnlyNoPainting() {
		return image;
	}

	/**
	 * Marks this tile and every component; no listener callback is made here.
	 */
	void destroyed() {
		destroyed = true;
		for (Tile t : components())
			t.destroyed();
	}

	public void opUpdateContents(int x, int y, BufferedImage image, int compressionHint) {
		checkNotDestroyed();
		if (this.image != null) {
			Graphics2D g = this.image.createGraphics();
			// Src replaces the pixels, alpha included, instead of blending over them.
			g.setComposite(AlphaComposite.Src);
			g.drawImage(image, x, y, null);
			g.dispose();
		}
		// Each component gets only the overlap with its part, shifted into its own TILE
		// coordinates. For example, with split 1024, an update at x = 1000 of width 100 reaches
		// the second column at x = 0 with width 76, cut from x = 24 of the source.
		for (Tile t : components()) {
			Rectangle r = t.getPartOfParent().intersection(new Rectangle(x, y, image.getWidth(), image.getHeight()));
			if (!r.isEmpty())
				t.opUpdateContents(r.x - t.splitOffsetX, r.y - t.splitOffsetY,
						image.getSubimage(r.x - x, r.y - y, r.width, r.height), compressionHint);
		}
		// The listener hears of the parent's update as well as each component's, the components
		// first.
		stateManager.stateListener.callback_updatedTileContents(this, x, y, image, compressionHint);
	}

	/** Copies the region (sx,sy,w,h) of source's contents to (dx,dy) of this tile's. */
	public void opUpdateContentsByCopyingFromOtherTile(int sx, int sy, int dx, int dy, int w, int h, Tile source) {
		checkNotDestroyed();
		if (tileType == 1 || source.tileType == 1) {
			// split tiles are not copied between directly: the region goes as a contents update
			BufferedImage region = createCompatibleBufferedImage(w, h);
			Graphics2D g = region.createGraphics();
			// Each source piece is drawn shifted by its offset minus (sx, sy); an unsplit source
			// counts as one piece at offset 0. The region's top-left thus lands at (0, 0), and
			// anything outside it is clipped.
			g.setComposite(AlphaComposite.Src);
			for (Tile t : source.tileType == 1 ? source.components() : Collections.singletonList(source))
				g.drawImage(t.image.getSubimage(0, 0, t.w, t.h), t.splitOffsetX - sx, t.splitOffsetY - sy, null);
			g.dispose();
			opUpdateContents(dx, dy, region, 0);
			return;
		}
		if (image != null) {
			Graphics2D g = image.createGraphics();
			g.setComposite(AlphaComposite.Src);
			if (source == this) {
				g.copyArea(sx, sy, w, h, dx - sx, dy - sy); // overlapping regions of one image
			} else {
				// getSubimage shares the source's pixels, so the region is read straight from the
				// source image.
				g.drawImage(source.image.getSubimage(sx, sy, w, h), dx, dy, null);
			}
			g.dispose();
		}
		// Reported even when this tile keeps no pixels.
		stateManager.stateListener.callback_updatedTileContentsByCopyingFromOtherTile(this, sx, sy, dx, dy, w, h, source);
	}

	/**
	 * Unbacked tiles only: has the listener paint region r (TILE coordinates, clipped to the tile)
	 * into a new image, then reports the image as a contents update.
	 */
	public void opRepaintUnbacked(Rectangle r, int compressionHint) {
		checkNotDestroyed();
		// A backed tile holds its own pixels, so there is nothing to repaint.
		if (stateManager.backTiles)
			throw new IllegalStateException("Cannot repaint a backed tile");
		// e.g. r = (-10, 0, 50, 50) on a 30 x 30 tile becomes (0, 0, 30, 30); an empty overlap
		// reports nothing.
		r = r.intersection(new Rectangle(0, 0, w, h));
		if (r.isEmpty())
			return;
		stateManager.stateListener.callback_updatedTileContents(this, r.x, r.y, paintUnbacked(r), compressionHint);
	}

	/**
	 * Has the listener paint region r (TILE coordinates, within the tile) into a new image through
	 * a Graphics2D that takes TILE coordinates, and returns the image without reporting it.
	 */
	public BufferedImage paintUnbacked(Rectangle r) {
		BufferedImage update = createCompatibleBufferedImage(r.width, r.height);
		Graphics2D g = update.createGraphics();
		// The translation puts TILE point (r.x, r.y) at the image's top-left, and the clip keeps
		// the listener's drawing within r.
		g.translate(-r.x, -r.y);
		g.clip(r);
		stateManager.stateListener.callback_repaintUnbackedTile(this, r, update, g);
		g.dispose();
		return update;
	}

	public void opSetAff(double DESKcentreX, double DESKcentreY, double DESKwidth, double DESKheight, double thetaClockwise) {
		checkNotDestroyed();
		setAff(DESKcentreX, DESKcentreY, DESKwidth, DESKheight, thetaClockwise);
		// Components are moved as ops, so each component's move is reported too.
		placeComponents(true);
		stateManager.stateListener.callback_updatedTileAff(this, DESKcentreX, DESKcentreY, DESKwidth, DESKheight, thetaClockwise);
	}

	public void opSetVisibility(boolean visible) {
		checkNotDestroyed();
		this.visible = visible;
		// Components take the parent's visibility, each reporting it.
		for (Tile t : components())
			t.opSetVisibility(visible);
		stateManager.stateListener.callback_updatedTileVisibility(this, visible);
	}

	/**
	 * r is in TILE coordinates. A split tile gives the rect, translated, to the component holding
	 * its centre.
	 */
	public UnwarpedRect opCreateUnwarpedRect(Rectangle r) {
		checkNotDestroyed();
		// The parent records r as given; a split tile also gives its component a translated copy,
		// so the rect is held at both levels.
		UnwarpedRect u = new UnwarpedRect(r);
		unwarpedRects.add(u);
		if (tileType == 1) {
			int split = stateManager.splitDimensionForTileImages;
			// Column and row of the rect's centre, clamped to the grid. For example, with split
			// 1024, r = (1000, 10, 100, 20) has centre x 1050, so it goes to column 1 as (-24, 10,
			// 100, 20).
			int col = Math.max(0, Math.min(splitComponents.length - 1, (r.x + r.width / 2) / split));
			int row = Math.max(0, Math.min(splitComponents[0].length - 1, (r.y + r.height / 2) / split));
			Rectangle rc = new Rectangle(r);
			rc.translate(-col * split, -row * split);
			splitComponents[col][row].opCreateUnwarpedRect(rc);
		}
		stateManager.stateListener.callback_createdUnwarpedRect(this, u);
		return u;
	}

	/** Removes the unwarped rects intersecting r (TILE coordinates). */
	public void opDestroyAllUnwarpedRectsIntersecting(Rectangle r) {
		checkNotDestroyed();
		// Removal goes through the iterator so the list can shrink during the walk; only rects
		// that overlap r with positive area are removed.
		for (Iterator<UnwarpedRect> i = unwarpedRects.iterator(); i.hasNext();)
			if (i.next().r.intersects(r))
				i.remove();
		for (Tile t : components()) {
			Rectangle rc = new Rectangle(r);
			// Every component gets r in its own coordinates, whether or not r overlaps its part.
			rc.translate(-t.splitOffsetX, -t.splitOffsetY);
			t.opDestroyAllUnwarpedRectsIntersecting(rc);
		}
		stateManager.stateListener.callback_destroyedUnwarpedRectsIntersecting(this, r);
	}

	// private methods

	private void setAff(double DESKcentreX, double DESKcentreY, double DESKwidth, double DESKheight, double thetaClockwise) {
		this.DESKcentreX = DESKcentreX;
		this.DESKcentreY = DESKcentreY;
		this.DESKwidth = DESKwidth;
		this.DESKheight = DESKheight;
		this.thetaClockwise = thetaClockwise;
		// Clearing the caches makes the next getter rebuild them from the new placement.
		tStandardRectToDESK = null;
		rDESKboundingBox = null;
	}

	/** the DESK point (2h, 3x1) where TILE point (x, y) of this tile lies */
	public Matrix getmDESKfromTILE(double x, double y) {
		// TILE y grows downwards while the standard rect's y grows upwards, hence 1 - y/h; e.g.
		// TILE (0, 0), the image's top-left, is standard (0, 1).
		return getTstandardRectToDESK().getMatrix2dHomogReadOnly().times(JOGLHelper.getMFromD(x / w, 1 - y / h, 1));
	}

	/** Places each component where its part of this tile lies on the desk. */
	private void placeComponents(boolean asOps) {
		for (Tile t : components()) {
			// The component's centre is taken in parent TILE coordinates and mapped to the desk.
			// Sizes scale by the component's share, e.g. 952 of 3000 pixels gives DESKwidth *
			// 952/3000.
			Matrix c = getmDESKfromTILE(t.splitOffsetX + t.w / 2.0, t.splitOffsetY + t.h / 2.0);
			double cx = c.get(0, 0) / c.get(2, 0), cy = c.get(1, 0) / c.get(2, 0);
			double cw = DESKwidth * t.w / w, ch = DESKheight * t.h / h;
			if (asOps)
				t.opSetAff(cx, cy, cw, ch, thetaClockwise);
			else
				t.setAff(cx, cy, cw, ch, thetaClockwise);
		}
	}

	/** the components of a split tile, column by column; empty for other tiles */
	List<Tile> components() {
		if (splitComponents == null)
			return Collections.emptyList();
		// A new list on each call, so changing it leaves the grid as it is.
		List<Tile> l = new ArrayList<Tile>();
		for (Tile[] col : splitComponents)
			Collections.addAll(l, col);
		return l;
	}

	/** for a component: the part of its parent it covers, in the parent's TILE coordinates */
	private Rectangle getPartOfParent() {
		return new Rectangle(splitOffsetX, splitOffsetY, w, h);
	}

	private void checkNotDestroyed() {
		if (destroyed)
			throw new IllegalStateException("Tile is destroyed");
	}

	@Override
	public String toString() {
		return super.toString() + " elId=" + elementId + " tileType=" + tileType;
	}
}
