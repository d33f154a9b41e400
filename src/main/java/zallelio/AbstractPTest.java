/*
 * Base of the performance tests. It holds the running test's options, its portfolio server and a
 * frame counter, plus helpers that place the test tile on the projector grid and paint its
 * pattern. The static current is read by PlainPortfForTest's constructor, so setupGeneric must run
 * before any such portfolio is made. The grey background is shared between tests through a static
 * and is rebuilt only when it is gone or belongs to another server.
 */
package zallelio;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import t3.hrd.state.ScaRotTraTransformImmutableUniformScale;
import t3.hrd.util.FPSTimer;
import t3.portfolios.PointInputDevice;
import t3.portfolios.Portfolio;
import t3.portfolios.PortfolioCommonBehaviour;
import t3.portfolios.PortfolioEvent;
import t3.portfolios.PortfolioServer;
import t3.remotehrd.protocol.OpUpdateTileContents;

/**
 * One performance test. RunPTests makes it, calls setupGeneric, then createBgTile and setupPTest
 * on the portfolio server's state thread, and later finishPTest there too.
 * <p>
 * The tests use a 1200 x 600 DESK area from (0,0) to (1200,600), read as a grid of 2 x 2
 * projectors, each showing one 600 x 300 quadrant.
 */
public abstract class AbstractPTest {

	/** size of the test area in desk units */
	static final double AREAW = 1200, AREAH = 600;

	/** the test set up last; PlainPortfForTest takes its options from it */
	static AbstractPTest current;

	/** the grey background under the tests; reused while it lives, as some tests leave it */
	private static Portfolio bgTile;

	protected PTestOptions pto;
	protected PortfolioServer ps;
	/** behaviour given to the tested portfolios: none */
	protected PortfolioCommonBehaviour c;
	/** counts the test's frames */
	protected FPSTimer fpst;

	public void setupGeneric (PTestOptions pto, PortfolioServer ps) {
		this.pto = pto;
		this.ps = ps;
		this.c = null;
		this.fpst = new FPSTimer ("FPS " + pto + " = ", "", 100000.0, 0.3, 2000L, 8000L);
		// Set last, once the options are in place, because PlainPortfForTest reads current.pto.
		current = this;
	}

	/**
	 * Makes a plain grey tile covering the test area, under everything else, unless the one made
	 * before is still there. Runs on the state thread.
	 */
	public void createBgTile() {
		// Reused only if it belongs to this same server and still exists; after a change of
		// server, or a test that destroyed it, a fresh one is made.
		if (bgTile != null && bgTile.portfolioServer == ps && !bgTile.isDestroyed()) {
			return;
		}
		// A 120 x 60 tile, the same 2:1 shape as the test area, painted all grey; it takes no
		// events.
		bgTile = new Portfolio (false, ps, ps.rootPortfolio, null, true, 120, 60, 0, 0) {
			@Override
			public void customRepaintTileForThisPortfolioNotChildren (Rectangle r, BufferedImage update, Graphics2D g) {
				g.setColor (Color.GRAY);
				g.fillRect (0, 0, 120, 60);
			}
			@Override
			protected boolean customProcessEventForThisPortfolioNotChildren (PortfolioEvent e, boolean weAreSecondaryTarget) {
				return false;
			}
			@Override
			protected void customProcessFDOPevent (PortfolioEvent e, double x, double y) {}
			@Override
			protected void customProcessEndOfFDOPmode (PointInputDevice pid, int pidButton) {}
		};
		// A uniform scale of 1200 / 120 = 10 maps the 120 x 60 tile to 1200 x 600 DESK units,
		// centred at (600, 300), so it covers the test area exactly.
		bgTile.setPORTtoDESK (new ScaRotTraTransformImmutableUniformScale (AREAW / 120, 0.0, AREAW / 2, AREAH / 2));
		bgTile.setVisibleWhenParentVisible (true);
	}

	public abstract void setupPTest() throws Throwable;

	public abstract void finishPTest() throws Throwable;

	protected long getTargetMSBetweenFrames() {
		// Rounds to whole milliseconds: a targetfps of 30 gives 1000 / 30 = 33.3, so 33.
		return Math.round (1000.0 / pto.targetfps);
	}

	/**
	 * Scales p's tile to pto.deskw desk units wide (the scale is uniform, so deskh follows when
	 * the tile is square as PTestOptions makes it), unrotated, and centres it so it spans
	 * pto.spanning projectors of the 2 x 2 grid: 1 = the centre of the bottom left quadrant,
	 * 2 = the middle of the line between the two bottom quadrants, any other value (4) = the
	 * centre of the area where all four meet. Then makes it visible, with RLE compression of
	 * its updates when pto.rle.
	 */
	protected void setPortSizePosnVisAndCHints (Portfolio p) {
		// The centres are (300, 150) for 1, (600, 150) for 2 and (600, 300) otherwise.
		final double x, y;
		if (pto.spanning == 1) {
			x = AREAW / 4; y = AREAH / 4;
		} else if (pto.spanning == 2) {
			x = AREAW / 2; y = AREAH / 4;
		} else {
			x = AREAW / 2; y = AREAH / 2;
		}
		// The scale is desk width over tile pixel width: a deskw of 300 for a 600 pixel tile gives
		// 0.5 desk units per pixel.
		p.setPORTtoDESK (new ScaRotTraTransformImmutableUniformScale (pto.deskw / p.getTileWidthInTILE(), 0.0, x, y));
		p.setTileUpdateCompressionHint (pto.rle ? OpUpdateTileContents.COMPRESSION_HINT_RLE : OpUpdateTileContents.COMPRESSION_HINT_NONE);
		p.setVisibleWhenParentVisible (true);
	}

	/**
	 * Paints the test pattern over a tile of pto.tilew x pto.tileh pixels: a white and light
	 * grey checker of 50 pixel squares in a blue frame, with a red marker centred at (x,y).
	 */
	protected void paintTestTile (Graphics g, int x, int y) {
		g.setColor (Color.WHITE);
		g.fillRect (0, 0, pto.tilew, pto.tileh);
		g.setColor (Color.LIGHT_GRAY);
		for (int i = 0; i < pto.tilew; i += 50) {
			// Odd columns start one square down and every column steps by 100, so the squares
			// alternate: column i = 50 fills y = 50, 150 and so on.
			for (int j = (i / 50) % 2 * 50; j < pto.tileh; j += 100) {
				g.fillRect (i, j, 50, 50);
			}
		}
		g.setColor (Color.BLUE);
		g.drawRect (0, 0, pto.tilew - 1, pto.tileh - 1);
		g.setColor (Color.RED);
		// A 10 x 10 square whose centre is (x, y).
		g.fillRect (x - 5, y - 5, 10, 10);
	}
}
