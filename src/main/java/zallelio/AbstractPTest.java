package zallelio;

import java.awt.Graphics;

import t3.hrd.util.FPSTimer;
import t3.portfolios.Portfolio;
import t3.portfolios.PortfolioCommonBehaviour;
import t3.portfolios.PortfolioServer;

/**
 * SKELETON - to be filled in.
 */
public abstract class AbstractPTest {
	private static final String TODO = "skeleton";

	protected PTestOptions pto;
	protected PortfolioServer ps;
	protected PortfolioCommonBehaviour c;
	protected FPSTimer fpst;

	public void setupGeneric(PTestOptions pto, PortfolioServer ps) { throw new UnsupportedOperationException(TODO); }
	public void createBgTile() { throw new UnsupportedOperationException(TODO); }
	public abstract void setupPTest() throws Throwable;
	public abstract void finishPTest() throws Throwable;
	protected long getTargetMSBetweenFrames() { throw new UnsupportedOperationException(TODO); }
	protected void setPortSizePosnVisAndCHints(Portfolio p) { throw new UnsupportedOperationException(TODO); }
	protected void paintTestTile(Graphics g, int x, int y) { throw new UnsupportedOperationException(TODO); }
}
