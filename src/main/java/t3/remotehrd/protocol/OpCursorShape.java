/*
 * Serializable message giving a cursor, named by id, its shape as the polygons of a
 * Cursor.CursorShapePolygons.
 */
package t3.remotehrd.protocol;

import java.io.Serializable;

import t3.hrd.state.Cursor;

/**
 * Mirrors Cursor.opCursorShape.
 */
public class OpCursorShape implements Serializable {
	static private final long serialVersionUID = 1L;

	public final int cursorId;
	public final Cursor.CursorShapePolygons polygonsForShapeCursor;

	public OpCursorShape(int cursorId, Cursor.CursorShapePolygons polygonsForShapeCursor) {
		this.cursorId = cursorId;
		this.polygonsForShapeCursor = polygonsForShapeCursor;
	}

	/**
	 * Logs only the cursor id, not the polygons.
	 */
	@Override
	public String toString() {
		return super.toString() + " cursorId=" + cursorId;
	}
}
