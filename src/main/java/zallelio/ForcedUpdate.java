/*
 * Drives one tile from an AnimatorThread. At the target frame interval the thread moves the marker
 * one pixel diagonally, counts a frame and asks for a full repaint. Finishing asks the thread to
 * complete, and its completion hides and destroys the tile.
 */
package zallelio;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import t3.portfolios.AnimatorThread;
import t3.portfolios.Portfolio;

/**
 * One tile whose marker moves diagonally and which is repainted entirely on every frame.
 */
public class ForcedUpdate extends AbstractPTest {

	MyPortfolio p;
	AnimatorThread pat;

	@Override
	public void setupPTest() throws Throwable {

		p = new MyPortfolio (ps.rootPortfolio);
		setPortSizePosnVisAndCHints (p);

		pat = new AnimatorThread (getTargetMSBetweenFrames(), ps) {

			int i = 0;

			@Override
			public void runOnEachLoop() {

				i++;
				// The marker runs diagonally from (0,0) to (tileh,tileh), then starts again at 0.
				if (i > pto.tileh) i = 0;

				fpst.oneFrame();

				// Set before the repaint request, so the repaint it triggers sees the new
				// position.
				p.x = i;
				p.y = i;
				p.triggerRepaintEntireTile();
			}

			@Override
			public void runOnComplete() {
				// After the last frame, so no repaint can reach the destroyed portfolio.
				p.setVisibleWhenParentVisible (false);
				p.destroyThisAndAllDescendants();
			}
		};

		pat.start();
	}

	@Override
	public void finishPTest() throws Throwable {
		// The portfolio is destroyed in runOnComplete.
		pat.reqToComplete();
	}

	public class MyPortfolio extends PlainPortfForTest {

		int x = 0, y = 0;

		public MyPortfolio (Portfolio parent) {
			// c is null, as setupGeneric sets it, so the tile has no common behaviour.
			super (parent, c);
		}

		@Override
		public void customRepaintTileForThisPortfolioNotChildren (Rectangle r, BufferedImage update, Graphics2D g) {
			paintTestTile (g, x, y);
		}
	}
}
