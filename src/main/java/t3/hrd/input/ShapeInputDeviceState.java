/*
 * Immutable, serializable report of the polygons one client's shape device sees, tagged with
 * client and person; HRDRenderer passes the device's own instance to its callback without copying
 * it.
 */
package t3.hrd.input;

import java.io.Serializable;

import t3.hrd.state.Cursor;

/**
 * The shapes a shape device (such as a touch table) sees, as the polygons of a shape cursor.
 */
public class ShapeInputDeviceState implements Serializable {
	static private final long serialVersionUID = 1L;

	public final int clientId;
	public final int personId;
	public final Cursor.CursorShapePolygons polygons;

	public ShapeInputDeviceState(int clientId, int personId, Cursor.CursorShapePolygons polygons) {
		this.clientId = clientId;
		this.personId = personId;
		this.polygons = polygons;
	}
}
