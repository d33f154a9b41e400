/*
 * Base portfolio for the tests; it fills in Portfolio's abstract hooks with the test pattern and
 * no event handling.
 */
package zallelio;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import t3.portfolios.PointInputDevice;
import t3.portfolios.Portfolio;
import t3.portfolios.PortfolioCommonBehaviour;
import t3.portfolios.PortfolioEvent;
import t3.remotehrd.protocol.OpUpdateTileContents;

/**
 * A visible portfolio whose tile shows the test pattern, with its marker at the centre. The tile's
 * size, flags and compression hint come from the options of the test being set up
 * (AbstractPTest.current), so make it from that test's setupPTest.
 */
class PlainPortfForTest extends Portfolio {

	PlainPortfForTest (Portfolio parent) {
		// Without a behaviour; the same as passing null.
		this (parent, null);
	}

	PlainPortfForTest (Portfolio parent, PortfolioCommonBehaviour behaviour) {
		// All four tile settings come from AbstractPTest.current.pto, so setupGeneric must have
		// set current first, or this throws NullPointerException.
		super (false, parent.portfolioServer, parent, behaviour, true,
				AbstractPTest.current.pto.tilew, AbstractPTest.current.pto.tileh,
				AbstractPTest.current.pto.tflags, AbstractPTest.current.pto.pflags);
		setTileUpdateCompressionHint (AbstractPTest.current.pto.rle ? OpUpdateTileContents.COMPRESSION_HINT_RLE : OpUpdateTileContents.COMPRESSION_HINT_NONE);
		setVisibleWhenParentVisible (true);
	}

	@Override
	public void customRepaintTileForThisPortfolioNotChildren (Rectangle r, BufferedImage update, Graphics2D g) {
		// Puts the marker at the tile's centre: a 600 x 400 tile puts it at (300, 200), and odd
		// sizes round down.
		AbstractPTest.current.paintTestTile (g, getTileWidthInTILE() / 2, getTileHeightInTILE() / 2);
	}

	@Override
	protected boolean customProcessEventForThisPortfolioNotChildren (PortfolioEvent e, boolean weAreSecondaryTarget) {
		// Returns false for every event; the FDOP hooks below do nothing either.
		return false;
	}

	@Override
	protected void customProcessFDOPevent (PortfolioEvent e, double x, double y) {}

	@Override
	protected void customProcessEndOfFDOPmode (PointInputDevice pid, int pidButton) {}
}
