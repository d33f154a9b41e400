/*
 * Serializable message listing the element ids of all tiles and links in the state manager's
 * order, first to last.
 */
package t3.remotehrd.protocol;

import java.io.Serializable;

/**
 * Mirrors StateManager.opReorderTilesAndLinksById.
 */
public class OpReorderTilesAndLinks implements Serializable {
	static private final long serialVersionUID = 1L;

	public final int[] elOrder;

	public OpReorderTilesAndLinks(int[] elOrder) {
		this.elOrder = elOrder;
	}
}
