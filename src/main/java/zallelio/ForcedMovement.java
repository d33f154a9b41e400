/*
 * Same grid and animator as the in-place spin test, but each tile also circles its grid cell while
 * it rotates. setupPTest builds the tiles and starts the thread, and each loop sets fresh
 * transforms from one shared angle. finishPTest requests completion, and runOnComplete then
 * destroys every child of the root.
 */
package zallelio;

import t3.hrd.state.ScaRotTraTransformImmutableUniformScale;
import t3.portfolios.AnimatorThread;

public class ForcedMovement extends AbstractPTest {

	private PlainPortfForTest[][] pts;
	
	AnimatorThread pat;

	@Override
	public void setupPTest() throws Throwable {
		
		// Per-frame angle step: π/(2·targetfps), so a quarter turn per second at the target rate.
		final double thetaIncrement = Math.PI/2/pto.targetfps;
		
		/**
		 * Lay the tiles out in a grid over a 1200 x 600 area
		 */

		final int nRows = (int) (Math.ceil (Math.sqrt(pto.ntiles) * AREAH / AREAW));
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
				
				// Wrapping keeps the angle within about one turn instead of growing without bound.
				if (angle > 2*Math.PI) angle -= 2*Math.PI;
				
				// The offset (50·sin, 50·cos) moves each tile on a circle of radius 50 around its
				// cell: at angle 0 it is (0, 50), at π/2 it is (50, 0).
				for (int i = 0; i < pts.length; i++) for (int j = 0; j < pts[i].length; j++)
					if (pts[i][j] != null)	
							pts[i][j].setPORTtoDESK (new ScaRotTraTransformImmutableUniformScale (1.0, angle, 
								j * AREAW / nCols                      + 50*Math.sin(angle),
								i * AREAH  / nRows                      + 50*Math.cos(angle)
								));
			}

			@Override
			public void runOnComplete() {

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
