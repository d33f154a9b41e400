/*
 * Serializable message telling a render client to remove the tile with element id elId; it carries
 * only that id.
 */
package t3.remotehrd.protocol;

import java.io.Serializable;

/**
 * Mirrors StateManager.opDestroyTile.
 */
public class OpDestroyTile implements Serializable {
	static private final long serialVersionUID = 1L;

	public final int elId;

	public OpDestroyTile(int elId) {
		this.elId = elId;
	}

	@Override
	public String toString() {
		return super.toString() + " elId=" + elId;
	}
}
