/*
 * Serializable message adding one unwarped rectangle r to the tile with element id elId; both
 * fields are final and set only by the constructor.
 */
package t3.remotehrd.protocol;

import java.awt.Rectangle;
import java.io.Serializable;

/**
 * Mirrors Tile.opCreateUnwarpedRect.
 */
public class OpCreateUnwarpedRect implements Serializable {
	static private final long serialVersionUID = 1L;

	public final int elId;
	public final Rectangle r;

	public OpCreateUnwarpedRect(int elId, Rectangle r) {
		this.elId = elId;
		this.r = r;
	}

	@Override
	public String toString() {
		return super.toString() + " elId=" + elId + " r=" + r;
	}
}
