/*
 * Serializable, immutable bundle of the settings for one test run: the test class to load, tile
 * and desk size, target frame rate, tile count, run-length flag, spanning and two flag ints.
 */
package zallelio;

import java.io.Serializable;

public class PTestOptions implements Serializable {
	// constant values for this run
	public final Class ptest;
	public final int tilew;
	public final int tileh;
	public final double deskw;
	public final double deskh;
	public final int spanning;
	public final double targetfps;
	public final boolean rle;
	public final int ntiles;
	public final int tflags;
	public final int pflags;
	
	/**
	 * One tilesize fills both tile width and height, and one desksize fills both desk width and
	 * height. pflags comes before tflags, so the arguments (…, 2, 0) give pflags=2 and tflags=0.
	 */
	public PTestOptions (Class ptest, int tilesize, double desksize, double targetfps, int ntiles, boolean rle, int spanning, int pflags, int tflags) {
		this.deskh = desksize;
		this.deskw = desksize;
		this.ntiles = ntiles;
		this.ptest = ptest;
		this.rle = rle;
		this.spanning = spanning;
		this.targetfps = targetfps;
		this.tileh = tilesize;
		this.tilew = tilesize;
		this.pflags = pflags;
		this.tflags = tflags;
	}
	
	@Override
	public String toString() {
		// Omits tileh, which always equals tilew.
		return 
				"PTO ptest=" + ptest.getSimpleName() +
				" tilew=" + tilew +
				" deskw=" + deskw +
				" deskh=" + deskh +
				" targetfps=" + targetfps +
				" ntiles=" + ntiles + 
				" rle=" + rle +
				" spanning=" + spanning +
				" pflags=" + pflags +
				" tflags=" + tflags;
	}
}
