/*
 * Performance test that lays pto.ntiles plain portfolios out in a grid under the root portfolio
 * and spins each one in place on an AnimatorThread. Each loop advances a shared angle, counts a
 * frame and resets every tile's transform. finishPTest only asks the thread to stop, and its
 * runOnComplete then destroys the root's children.
 */
package zallelio;

import t3.hrd.state.ScaRotTraTransformImmutableUniformScale;
import t3.portfolios.AnimatorThread;

public class ForcedMoveNoTransfer extends AbstractPTest {

	private PlainPortfForTest[][] pts;
	
	AnimatorThread pat;

	@Override
	public void setupPTest() throws Throwable {
		
		// Angle step per frame is a quarter turn per second at the target rate: at 60 fps it is
		// π/120 rad, so a full turn takes 240 frames.
		final double thetaIncrement = Math.PI/2/pto.targetfps;
		
		/**
		 * Lay the tiles out in a grid over a 1200 x 600 area
		 */

		final int nRows = (int) (Math.ceil (Math.sqrt(pto.ntiles) * AREAH / AREAW));
		// Enough columns to hold every tile in nRows rows: 10 tiles in 3 rows gives 4 columns, and
		// cells after the last tile stay null.
		final int nCols = (int) Math.ceil ((double) pto.ntiles / nRows);
		
		pts = new PlainPortfForTest[nRows][nCols];

		int n = 0;
		
		for (int i = 0; i < nRows; i++) for (int j = 0; j < nCols && n < pto.ntiles; j++) {
			n++;
			PlainPortfForTest port = new PlainPortfForTest (ps.rootPortfolio);
			port.setPORTtoDESK (new ScaRotTraTransformImmutableUniformScale (1.0, 0.0, j * AREAW / nCols, i * AREAH / nRows));
			pts[i][j] = port;
		}
		
		pat = new AnimatorThread (getTargetMSBetweenFrames(), ps) {
			
			double angle = 0.0;

			@Override
			public void runOnEachLoop() {
				angle += thetaIncrement;
				
				fpst.oneFrame();
				
				if (angle > 2*Math.PI) angle -= 2*Math.PI;
				
				// rotate in place: the offset from the grid position is zero
				for (int i = 0; i < pts.length; i++) for (int j = 0; j < pts[i].length; j++)
					if (pts[i][j] != null)	
							pts[i][j].setPORTtoDESK (new ScaRotTraTransformImmutableUniformScale (1.0, angle, 
								j * AREAW / nCols                      + 0*Math.sin(angle),
								i * AREAH  / nRows                      + 0*Math.cos(angle)
								));
			}

			@Override
			public void runOnComplete() {

				// Always takes child 0, so the loop ends only once destroying a child removes it
				// from this list.
				while (ps.rootPortfolio.childrenTopToBottomReadOnly.size() > 0) {
					ps.rootPortfolio.childrenTopToBottomReadOnly.get(0).setVisibleWhenParentVisible(false);
					ps.rootPortfolio.childrenTopToBottomReadOnly.get(0).destroyThisAndAllDescendants();
				}
				
			}
		};

		pat.start();
		
	}

	@Override
	public void finishPTest() throws Throwable {
		pat.reqToComplete();
	}


}
