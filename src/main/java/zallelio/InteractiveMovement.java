/*
 * Interactive test: all tiles are children of one invisible container that the user rotates and
 * translates with mouse button 1, and each tile gets a CannotDragWRTParent behaviour. The
 * container's custom hooks do nothing, and its event hook returns false. Tiles start in a grid,
 * each rotated 0.2 rad. finishPTest destroys every child of the root, and with it the container
 * and all its tiles.
 */
package zallelio;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import t3.hrd.state.ScaRotTraTransformImmutableUniformScale;
import t3.portfolios.PointInputDevice;
import t3.portfolios.PointInputDeviceTypeAndButton;
import t3.portfolios.Portfolio;
import t3.portfolios.PortfolioEvent;
import t3.portfolios.commonbehaviours.CannotDragWRTParent;
import t3.portfolios.commonbehaviours.RotateNTranslate;

public class InteractiveMovement extends AbstractPTest {

	private PlainPortfForTest[][] pts;
	
	@Override
	public void setupPTest() throws Throwable {
		
		
		/**
		 * Lay the tiles out in a grid over a 1200 x 600 area
		 */

		final int nRows = (int) (Math.ceil (Math.sqrt(pto.ntiles) * AREAH / AREAW));
		// ceil(ntiles / nRows): 7 tiles in 2 rows gives 4 columns, and the last cell stays null.
		final int nCols = (int) Math.ceil ((double) pto.ntiles / nRows);
		
		pts = new PlainPortfForTest[nRows][nCols];

		// invisible container that the user can rotate and translate with the first mouse button
		Portfolio s = new Portfolio (false, ps, ps.rootPortfolio, new RotateNTranslate (new PointInputDeviceTypeAndButton (0, MouseEvent.BUTTON1)), false, 0, 0, 0, 0) {
			
			protected void customProcessEndOfFDOPmode(PointInputDevice sID,	int pidButton) {}
			
			@Override
			public void customRepaintTileForThisPortfolioNotChildren(
					Rectangle r, BufferedImage update, Graphics2D g) {}
			
			protected boolean customProcessEventForThisPortfolioNotChildren(
					PortfolioEvent e, boolean weAreSecondaryTarget) {
				// Returning false means the container takes no events of its own here.
				return false;
			}

			protected void customProcessFDOPevent(PortfolioEvent e,
					double PORTxWhenEnteredFDOPmode,
					double PORTyWhenEnteredFDOPmode) {}
		};
		s.setVisibleWhenParentVisible (true);

		int n = 0;
		
		for (int i = 0; i < nRows; i++) for (int j = 0; j < nCols && n < pto.ntiles; j++) {
			n++;
			// Children of the container, not the root, so they move together with it.
			PlainPortfForTest port = new PlainPortfForTest (s, new CannotDragWRTParent());
			port.setPORTtoDESK (new ScaRotTraTransformImmutableUniformScale (1.0, 0.2, j * AREAW / nCols, i * AREAH / nRows));
			pts[i][j] = port;
		}
		
	}

	@Override
	public void finishPTest() throws Throwable {

		// Takes child 0 again on each pass, so it relies on destroy removing that child from the
		// list.
		while (ps.rootPortfolio.childrenTopToBottomReadOnly.size() > 0) {
			ps.rootPortfolio.childrenTopToBottomReadOnly.get(0).setVisibleWhenParentVisible(false);
			ps.rootPortfolio.childrenTopToBottomReadOnly.get(0).destroyThisAndAllDescendants();
		}
	}

}
