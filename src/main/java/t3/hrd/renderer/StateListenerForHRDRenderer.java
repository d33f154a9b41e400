/*
 * Turns state-change callbacks into pending sets and flags that the renderer reads and then resets
 * with clear(). Tile callbacks act only on tiles whose tileType is not 1, queueing them for
 * transform, visibility or unwarped-rect work or queueing their new pixels as TileContentUpdate
 * entries. Link callbacks queue the link, and an order change sets a flag. Cursor moves and shape
 * changes store per-projector refresh deadlines in milliseconds, which
 * projectorNeedsRefreshingBecauseOfCursors tests. Log messages and cursor option or destroy events
 * force every projector to refresh until the next clear().
 */
package t3.hrd.renderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.media.opengl.GL;

import t3.hrd.state.Cursor;
import t3.hrd.state.Link;
import t3.hrd.state.OrderedElement;
import t3.hrd.state.ScaRotTraTransformImmutable;
import t3.hrd.state.StateListener;
import t3.hrd.state.Tile;
import t3.hrd.state.UnwarpedRect;

/**
 * @see HRDRenderer
 */
class StateListenerForHRDRenderer implements StateListener {

	private static final Logger logger = Logger.getLogger("t3.hrd.renderer");

	/**
	 * One queued pixel update: image is to be written into tile with its top-left corner at x,y.
	 * For copies from another tile, x,y is the destination offset.
	 */
	public static class TileContentUpdate {

		public final BufferedImage image;

		final Tile tile;
		final int x, y;

		public TileContentUpdate( final Tile tile, final int x, final int y, final BufferedImage image ) {
			this.tile = tile;
			this.x = x;
			this.y = y;
			this.image = image;
		}

	}

	/**
	 * Being hash sets, these record a tile or link once however many callbacks arrive in one
	 * cycle. TileContentUpdate does not override equals, so every queued update stays a separate
	 * entry.
	 */
	Set<Link> linksWhoseAffineTransformsOrVisibilityHaveChanged = new HashSet<>();
	Set<Tile> backedTilesWhoseAffineTransformsOrVisibilityOrUnwRectsHaveChanged = new HashSet<>();
	Set<Tile>
			backedTilesWhoseVisibilityHasChanged = new HashSet<>();
	Set<TileContentUpdate> tileContentUpdatesForBackedTiles = new HashSet<>();

	/**
	 * Wall-clock time in ms up to which each projector must be redrawn for cursors; nothing here
	 * removes entries.
	 */
	Map<Projector, Long> cursorRefreshDeadlineOnProjector;

	boolean elementOrderHasChanged = false;

	/**
	 * Forces every projector to need a refresh, whatever its deadline, until clear() resets it.
	 */
	private boolean needToRefreshAllBecauseOfCursors;

	private HRDRenderer hrd;

	StateListenerForHRDRenderer(final HRDRenderer hrd){
		this.hrd = hrd;
		cursorRefreshDeadlineOnProjector = new HashMap<>();
		needToRefreshAllBecauseOfCursors = false;
	}

	@Override
	public void callback_repaintUnbackedTile( final Tile tile, final Rectangle r, final BufferedImage update, final Graphics2D g ) {
		// not expected to be called on this listener
		assert false;
	}

	@Override
	public void callback_opLogMessage( String m ) {
		// The new info string is drawn on the projectors, so all of them need repainting.
		needToRefreshAllBecauseOfCursors = true;
		hrd.infoString = m;
	}

	@Override
	public void callback_createdTile( final Tile tile, final int w, final int h, final int flags ) {
	}

	@Override
	public void callback_destroyedTile( final Tile tile ) {
	}

	@Override
	public void callback_updatedTileContents( final Tile tile, final int x, final int y, final BufferedImage update,
			final int compressionHint ) {
		// Tiles of type 1 are skipped; updates for every other type are queued.
		if( tile.tileType != 1 ) {
			logger.fine("Number of entries in tileContentUpdates = " + tileContentUpdatesForBackedTiles.size()
					+ " while for updating for tile " + tile);
			tileContentUpdatesForBackedTiles.add(new TileContentUpdate(tile, x, y, update));
		}
	}

	@Override
	public void callback_updatedTileContentsByCopyingFromOtherTile( final Tile tile, final int sx, final int sy, final int dx, final int dy,
			final int w, final int h, final Tile source ) {
		// only backed tiles are handled here
		assert tile.tileType == 0;
		assert source.tileType == 0;
		logger.fine("Number of entries in tileContentUpdates = " + tileContentUpdatesForBackedTiles.size()
				+ " while for updating for tile " + tile);
		// getSubimage shares the source's raster, so any change to the source before the update is
		// consumed also shows in it.
		BufferedImage update = source.getImageForReadingOnlyNoPainting().getSubimage(sx, sy, w, h);

		tileContentUpdatesForBackedTiles.add(new TileContentUpdate(tile, dx, dy, update));
	}

	@Override
	public void callback_updatedTileAff( final Tile t, final double DESKcentreX, final double DESKcentreY, final double DESKwidth,
			final double DESKheight, final double thetaClockwise ) {
		if( t.tileType != 1 ) {
			backedTilesWhoseAffineTransformsOrVisibilityOrUnwRectsHaveChanged.add(t);
		}
	}

	@Override
	public void callback_updatedTileVisibility( final Tile t, final boolean v ) {
		if( t.tileType != 1 ) {
			backedTilesWhoseAffineTransformsOrVisibilityOrUnwRectsHaveChanged.add(t);
			// A visibility change also counts as a transform-level change, so the tile goes into
			// both sets.
			backedTilesWhoseVisibilityHasChanged.add(t);
		}
	}

	@Override
	public void callback_createdUnwarpedRect( final Tile tile, final UnwarpedRect r ) {
		if( tile.tileType != 1 ) {
			backedTilesWhoseAffineTransformsOrVisibilityOrUnwRectsHaveChanged.add(tile);
		}
	}

	@Override
	public void callback_destroyedUnwarpedRectsIntersecting( final Tile tile, final Rectangle r ) {
		if( tile.tileType != 1 ) {
			backedTilesWhoseAffineTransformsOrVisibilityOrUnwRectsHaveChanged.add(tile);
		}
	}

	@Override
	public void callback_changedTilesAndLinksOrder( final List<OrderedElement> elsInOrder ) {
		elementOrderHasChanged = true;
	}

	@Override
	public void callback_cursorPos( final Cursor c, final double DESKx, final double DESKy, final boolean visible ) {
		// Reads the non-blacked bounding box, so ProjectorTransforms.setNonBlackedAreas must have
		// run before cursor events arrive. For example, a move at 10000 ms sets a deadline of
		// 11200 on each projector whose box contains the point.
		for( Projector p : hrd.projectors ) {
			if( p.transforms.rDESKdeskSpaceAlignedNonBlackedRect.contains(DESKx, DESKy) ) {
				// keep refreshing this projector for a while after the cursor moved on it
				cursorRefreshDeadlineOnProjector.put(p, System.currentTimeMillis() + 1000 + 200);
			}
		}

	}

	@Override
	public void callback_cursorShape( final Cursor c, final Cursor.CursorShapePolygons polygonsForShapeCursor ) {
		for( Projector p : hrd.projectors ) {
			// A projector is refreshed if any bounding box of the cursor shape overlaps its
			// non-blacked box. For example, a shape change at 10500 ms after that move keeps
			// max(11200, 10700) = 11200.
			for( Rectangle2D rDESKboundingBox : polygonsForShapeCursor.rDESKboundingBoxes ) {
				if( p.transforms.rDESKdeskSpaceAlignedNonBlackedRect.intersects(rDESKboundingBox) ) {
					// keeps a later deadline, such as the 1200 ms one of a cursor move
					Long t = cursorRefreshDeadlineOnProjector.get(p);
					cursorRefreshDeadlineOnProjector.put(p, Math.max(t == null ? 0 : t, System.currentTimeMillis() + 200));
				}
			}
		}
	}

	@Override
	public void callback_createdCursor( final Cursor c ) {
	}

	@Override
	public void callback_updatedCursorOptions( final Cursor c ) {
		needToRefreshAllBecauseOfCursors = true;
	}

	@Override
	public void callback_destroyedCursor( final Cursor c ) {
		needToRefreshAllBecauseOfCursors = true;
	}

	public void oglDrawCursorsOnProjector( GL gl, Projector p ) {
		for( Cursor c : hrd.stateManager.cursorsReadOnly ) {
			// Cursors start invisible, and oglDrawCursor asserts on that display type.
			if( c.getDisplayType() != Cursor.DISPLAYTYPE_INVISIBLE ) {
				c.oglDrawCursor(gl, p);
			}
		}
	}

	/**
	 * Returns true while the global flag is set. Otherwise a projector with no deadline returns
	 * false, and one with a deadline of 11200 returns true up to and including 11200 ms and false
	 * from 11201.
	 */
	public boolean projectorNeedsRefreshingBecauseOfCursors( Projector p ) {
		if( needToRefreshAllBecauseOfCursors ) {
			return true;
		}
		Long t = cursorRefreshDeadlineOnProjector.get(p);
		if( t == null ) {
			return false;
		}
		return System.currentTimeMillis() <= t;
	}

	@Override
    public void callback_createdLink(final Link l, final int displayType, final Color c,
            final ScaRotTraTransformImmutable tStandardRectToDESKrectA,
            final ScaRotTraTransformImmutable tStandardRectToDESKrectB) {
		// Creation, destruction and transform updates all queue the link the same way; the set
		// does not record which event occurred.
		linksWhoseAffineTransformsOrVisibilityHaveChanged.add(l);
	}

	@Override
	public void callback_destroyedLink( final Link l ) {
		linksWhoseAffineTransformsOrVisibilityHaveChanged.add(l);
	}

	@Override
	public void callback_updatedLinkAff( final Link l, final ScaRotTraTransformImmutable tStandardRectToDESKrectA,
			final ScaRotTraTransformImmutable tStandardRectToDESKrectB ) {
		linksWhoseAffineTransformsOrVisibilityHaveChanged.add(l);
	}

	/**
	 * Clear all temporary sets and flags
	 */
	void clear() {

		// cursorRefreshDeadlineOnProjector is kept, so timed refreshes outlast clear().
		linksWhoseAffineTransformsOrVisibilityHaveChanged.clear();
		// Pending work is dropped here, so the renderer must have consumed these sets before
		// calling clear().
		backedTilesWhoseAffineTransformsOrVisibilityOrUnwRectsHaveChanged.clear();
		backedTilesWhoseVisibilityHasChanged.clear();
		tileContentUpdatesForBackedTiles.clear();
		elementOrderHasChanged = false;
		needToRefreshAllBecauseOfCursors = false;
	}

}
