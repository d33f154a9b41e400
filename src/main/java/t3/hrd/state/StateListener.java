/*
 * Receives notifications of changes to tiles, cursors, links, their drawing order, and log
 * messages. Cursor and Link op methods update their own state first and then call the matching
 * callback, so a listener reading the object's getters sees the new values.
 */
package t3.hrd.state;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;

public interface StateListener {
	public void callback_createdUnwarpedRect(Tile tile, UnwarpedRect urect);
	public void callback_destroyedUnwarpedRectsIntersecting(Tile tile, Rectangle r);

	public void callback_updatedTileAff(Tile tile, double DESKcentreX, double DESKcentreY, double DESKwidth, double DESKheight, double thetaClockwise);
	public void callback_updatedTileVisibility(Tile tile, boolean visible);
	public void callback_updatedTileContents(Tile tile, int x, int y, BufferedImage image, int compressionHint);
	public void callback_updatedTileContentsByCopyingFromOtherTile(Tile tile, int sx, int sy, int dx,
			int dy, int w, int h, Tile sourceTile);
	public void callback_repaintUnbackedTile(Tile tile, Rectangle repaintRect, BufferedImage update, Graphics2D g);

	public void callback_createdTile(Tile tile, int w, int h, int flags);
	public void callback_destroyedTile(Tile tile);
	public void callback_changedTilesAndLinksOrder(List<OrderedElement> tilesAndLinksInOrder);

	/**
	 * Called by Cursor.opCursorPos after the new trail point is stored, so getMostRecentPosition
	 * already returns it.
	 */
	public void callback_cursorPos(Cursor cursor, double DESKx, double DESKy, boolean visible);
	public void callback_cursorShape(Cursor cursor, Cursor.CursorShapePolygons polys);

	/**
	 * Called after opSetCursorOptions has set colour and display type; the new values are read
	 * from the cursor, not passed in.
	 */
	public void callback_updatedCursorOptions(Cursor cursor);
	public void callback_createdCursor(Cursor cursor);
	public void callback_destroyedCursor(Cursor cursor);

	public void callback_createdLink(Link link, int displayType, Color color,
			ScaRotTraTransformImmutable tStandardRectToDESKrectA,
			ScaRotTraTransformImmutable tStandardRectToDESKrectB);

	/**
	 * Called by Link.opSetAff after the transforms are stored and the cached polygons marked for
	 * recalculation.
	 */
	public void callback_updatedLinkAff(Link link, ScaRotTraTransformImmutable tStandardRectToDESKrectA,
			ScaRotTraTransformImmutable tStandardRectToDESKrectB);
	public void callback_destroyedLink(Link link);

	public void callback_opLogMessage(String message);
}
