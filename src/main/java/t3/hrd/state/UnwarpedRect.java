/*
 * Holds one final reference to a tile region in TILE pixels that renderers draw unwarped; toString
 * adds that rectangle to the default text.
 */
package t3.hrd.state;

import java.awt.Rectangle;

/**
 * A region of a tile (in TILE pixel coordinates) that renderers draw axis-aligned and unscaled,
 * pixel for pixel, at the place where its centre lands, over the rotated and scaled tile, so that
 * text in it stays sharp.
 */
public class UnwarpedRect {
	public final Rectangle r;

	public UnwarpedRect(Rectangle r) {
		this.r = r;
	}

	@Override
	public String toString() {
		return super.toString() + " r=" + r;
	}
}
