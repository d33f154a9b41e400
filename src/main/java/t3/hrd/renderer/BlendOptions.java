/*
 * Immutable carrier of three blending settings. HRDRenderer hands them to
 * ProjectorTransforms.setNonBlackedAreas before any projector opens, and each projector's
 * repainter paints its mask from them whenever its GL context is initialised.
 */
package t3.hrd.renderer;

import java.awt.geom.Area;

/**
 * How overlapping projectors share the desk.
 */
public class BlendOptions {
	/**
	 * 0: each projector shows all it covers; 1: a projector shows nothing of what an earlier one
	 * covers; 2: as 1, but neighbours keep an overlap strip to blend in.
	 */
	public final int blackOut;
	/** whether overlaps are blended (else the mask only blacks out) */
	public final boolean blend;
	/** the part of the desk that may be lit at all, or null for everywhere */
	public final Area aDESKvisibleAreaMaskOrNull;

	public BlendOptions(int blackOut, boolean blend, Area aDESKvisibleAreaMaskOrNull) {
		this.blackOut = blackOut;
		this.blend = blend;
		this.aDESKvisibleAreaMaskOrNull = aDESKvisibleAreaMaskOrNull;
	}
}
