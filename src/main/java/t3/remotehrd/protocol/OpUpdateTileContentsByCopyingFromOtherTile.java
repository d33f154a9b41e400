/*
 * Serializable message telling a client to copy a w by h block from (sx, sy) in tile sTileId to
 * (dx, dy) in tile elId, so no pixels cross the wire. The server fills sTileId from the source
 * tile's element id.
 */
package t3.remotehrd.protocol;

import java.io.Serializable;

/**
 * Mirrors Tile.opUpdateContentsByCopyingFromOtherTile.
 */
public class OpUpdateTileContentsByCopyingFromOtherTile implements Serializable {
	static private final long serialVersionUID = 1L;

	public final int elId;
	public final int sx;
	public final int sy;
	public final int dx;
	public final int dy;
	public final int w;
	public final int h;
	public final int sTileId;

	public OpUpdateTileContentsByCopyingFromOtherTile(int elId, int sx, int sy, int dx, int dy, int w, int h, int sTileId) {
		this.elId = elId;
		this.sx = sx;
		this.sy = sy;
		this.dx = dx;
		this.dy = dy;
		this.w = w;
		this.h = h;
		this.sTileId = sTileId;
	}

	@Override
	public String toString() {
		return super.toString() + " elId=" + elId + " sx=" + sx + " sy=" + sy + " dx=" + dx + " dy=" + dy + " w=" + w + " h=" + h + " sTileId=" + sTileId;
	}
}
