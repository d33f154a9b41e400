/*
 * Serializable message that tells a render client to create a link with the given id, display
 * type, colour and two end transforms. Every field is final and set once in the constructor.
 */
package t3.remotehrd.protocol;

import Jama.Matrix;

import java.awt.Color;
import java.io.Serializable;

/**
 * Mirrors StateManager.opCreateLink; the two end rectangles as 3x3 standard-rect-to-DESK matrices.
 */
public class OpCreateLink implements Serializable {
	static private final long serialVersionUID = 1L;

	public final int elId;
	public final int displayType;
	public final Color color;
	public final Matrix ma;
	public final Matrix mb;

	public OpCreateLink(int elId, int displayType, Color color, Matrix ma, Matrix mb) {
		this.elId = elId;
		this.displayType = displayType;
		this.color = color;
		this.ma = ma;
		this.mb = mb;
	}

	/**
	 * Logs only the id and display type, not the colour or the matrices.
	 */
	@Override
	public String toString() {
		return super.toString() + " elId=" + elId + " displayType=" + displayType;
	}
}
