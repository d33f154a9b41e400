package t3.portfolios.swing;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;

import t3.portfolios.PointInputDevice;
import t3.portfolios.Portfolio;
import t3.portfolios.PortfolioCommonBehaviour;
import t3.portfolios.PortfolioEvent;
import t3.portfolios.PortfolioServer;

/**
 * SKELETON - to be filled in.
 */
public class SwingFramePortfolio extends Portfolio {
	private static final String TODO = "skeleton";

	/** the live ones; synchronize on the list to iterate it */
	public static List<SwingFramePortfolio> swingFramePortfoliosThreadSafe;
	static MyPopupFactory mypf;

	final JFrame frame;

	public SwingFramePortfolio(PortfolioServer ps, Portfolio parent, PortfolioCommonBehaviour commonBehaviour,
			int tileWidth, int tileHeight, int tileFlags, int portfolioFlags) {
		super(false, ps, parent, commonBehaviour, true, tileWidth, tileHeight, tileFlags, portfolioFlags);
		throw new UnsupportedOperationException(TODO);
	}

	public JFrame getFrame() { return frame; }

	static boolean adjustCoordsToFrameOfRefOfRootPane(Rectangle r, JComponent c) { throw new UnsupportedOperationException(TODO); }

	@Override
	public void customRepaintTileForThisPortfolioNotChildren(Rectangle r, BufferedImage update, Graphics2D g) { throw new UnsupportedOperationException(TODO); }
	@Override
	protected boolean customProcessEventForThisPortfolioNotChildren(PortfolioEvent e, boolean weAreSecondaryTarget) { throw new UnsupportedOperationException(TODO); }
	@Override
	protected void customProcessFDOPevent(PortfolioEvent e, double PORTxWhenEnteredFDOPmode, double PORTyWhenEnteredFDOPmode) { throw new UnsupportedOperationException(TODO); }
	@Override
	protected void customProcessEndOfFDOPmode(PointInputDevice pid, int pidButton) { throw new UnsupportedOperationException(TODO); }
}
