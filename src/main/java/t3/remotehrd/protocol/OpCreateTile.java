/*
 * Serializable message telling a render client to create a tile of w by h pixels, with the given
 * flags, under element id elId; all four fields are final.
 */
package t3.remotehrd.protocol;

import java.io.Serializable;

/**
 * Mirrors StateManager.opCreateTile.
 */
public class OpCreateTile implements Serializable {
	static private final long serialVersionUID = 1L;

	public final int elId;
	public final int w;
	public final int h;
	public final int flags;

	public OpCreateTile(int elId, int w, int h, int flags) {
		this.elId = elId;
		this.w = w;
		this.h = h;
		this.flags = flags;
	}

	@Override
	public String toString() {
		return super.toString() + " elId=" + elId + " w=" + w + " h=" + h + " flags=" + flags;
	}
}
