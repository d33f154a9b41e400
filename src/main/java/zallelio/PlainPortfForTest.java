package zallelio;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import t3.portfolios.PointInputDevice;
import t3.portfolios.Portfolio;
import t3.portfolios.PortfolioCommonBehaviour;
import t3.portfolios.PortfolioEvent;

/**
 * SKELETON - to be filled in.
 */
class PlainPortfForTest extends Portfolio {
	PlainPortfForTest(Portfolio parent) {
		this(parent, null);
	}
	PlainPortfForTest(Portfolio parent, PortfolioCommonBehaviour behaviour) {
		super(false, parent.portfolioServer, parent, behaviour, true, 1, 1, 0, 0);
	}
	@Override
	public void customRepaintTileForThisPortfolioNotChildren(Rectangle r, BufferedImage update, Graphics2D g) {}
	@Override
	protected boolean customProcessEventForThisPortfolioNotChildren(PortfolioEvent e, boolean weAreSecondaryTarget) { return false; }
	@Override
	protected void customProcessFDOPevent(PortfolioEvent e, double x, double y) {}
	@Override
	protected void customProcessEndOfFDOPmode(PointInputDevice pid, int pidButton) {}
}
