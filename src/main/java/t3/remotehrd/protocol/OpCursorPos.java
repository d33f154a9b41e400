/*
 * Serializable message moving a cursor to a point in DESK coordinates and saying whether it is
 * shown.
 */
package t3.remotehrd.protocol;

import java.io.Serializable;

/**
 * Mirrors Cursor.opCursorPos.
 */
public class OpCursorPos implements Serializable {
	static private final long serialVersionUID = 1L;

	public final int cursorId;
	/**
	 * A plain DESK coordinate, not homogeneous; when building a state snapshot the server divides
	 * by the homogeneous weight before it makes this message.
	 */
	public final double DESKx;
	public final double DESKy;
	public final boolean visible;

	public OpCursorPos(int cursorId, double DESKx, double DESKy, boolean visible) {
		this.cursorId = cursorId;
		this.DESKx = DESKx;
		this.DESKy = DESKy;
		this.visible = visible;
	}

	@Override
	public String toString() {
		return super.toString() + " cursorId=" + cursorId + " DESKx=" + DESKx + " DESKy=" + DESKy + " visible=" + visible;
	}
}
