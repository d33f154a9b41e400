/*
 * Serializable message showing or hiding the tile with element id elId, as v says; a state
 * snapshot sends it last for each tile.
 */
package t3.remotehrd.protocol;

import java.io.Serializable;

/**
 * Mirrors Tile.opSetVisibility.
 */
public class OpSetTileVisibility implements Serializable {
	static private final long serialVersionUID = 1L;

	public final int elId;
	public final boolean v;

	public OpSetTileVisibility(int elId, boolean v) {
		this.elId = elId;
		this.v = v;
	}

	@Override
	public String toString() {
		return super.toString() + " elId=" + elId + " v=" + v;
	}
}
