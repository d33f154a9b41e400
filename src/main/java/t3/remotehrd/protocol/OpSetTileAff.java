/*
 * Serializable message placing a tile on the desk by its centre, its width and height in DESK
 * units and a clockwise rotation angle. The server builds it both for state snapshots and for each
 * change to a tile's placement, and every value is final, copied in by the constructor.
 */
package t3.remotehrd.protocol;

import java.io.Serializable;

/**
 * Mirrors Tile.opSetAff.
 */
public class OpSetTileAff implements Serializable {
	static private final long serialVersionUID = 1L;

	public final int elId;
	public final double DESKcentreX;
	public final double DESKcentreY;
	public final double DESKwidth;
	public final double DESKheight;
	public final double thetaClockwise;

	public OpSetTileAff(int elId, double DESKcentreX, double DESKcentreY, double DESKwidth, double DESKheight, double thetaClockwise) {
		this.elId = elId;
		this.DESKcentreX = DESKcentreX;
		this.DESKcentreY = DESKcentreY;
		this.DESKwidth = DESKwidth;
		this.DESKheight = DESKheight;
		this.thetaClockwise = thetaClockwise;
	}

	@Override
	public String toString() {
		return super.toString() + " elId=" + elId + " DESKcentreX=" + DESKcentreX + " DESKcentreY=" + DESKcentreY + " DESKwidth=" + DESKwidth + " DESKheight=" + DESKheight + " thetaClockwise=" + thetaClockwise;
	}
}
