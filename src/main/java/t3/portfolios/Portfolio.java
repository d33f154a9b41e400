package t3.portfolios;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;

import t3.hrd.state.ScaRotTraTransformImmutableUniformScale;

/**
 * SKELETON - to be filled in.
 */
public abstract class Portfolio {
	private static final String TODO = "skeleton";

	public final PortfolioServer portfolioServer;
	public final Portfolio parent;
	public final List<Portfolio> childrenTopToBottomReadOnly;

	public Portfolio(boolean isRoot, PortfolioServer portfolioServer, Portfolio parent, PortfolioCommonBehaviour commonBehaviour,
			boolean hasTile, int tileWidth, int tileHeight, int tileFlags, int portfolioFlags) {
		throw new UnsupportedOperationException(TODO);
	}

	public void setVisibleWhenParentVisible(boolean v) { throw new UnsupportedOperationException(TODO); }
	public void destroyThisAndAllDescendants() { throw new UnsupportedOperationException(TODO); }
	public boolean isDestroyed() { throw new UnsupportedOperationException(TODO); }
	public void setPORTtoDESK(ScaRotTraTransformImmutableUniformScale tPORTtoDESK) { throw new UnsupportedOperationException(TODO); }
	public int getTileWidthInTILE() { throw new UnsupportedOperationException(TODO); }
	public int getTileHeightInTILE() { throw new UnsupportedOperationException(TODO); }
	public void triggerRepaintTile(Rectangle r) { throw new UnsupportedOperationException(TODO); }
	public void triggerRepaintEntireTile() { throw new UnsupportedOperationException(TODO); }
	/** compression hint for this portfolio's tile updates (OpUpdateTileContents: 0 none, 1 RLE) */
	public void setTileUpdateCompressionHint(int compressionHint) { throw new UnsupportedOperationException(TODO); }

	/**
	 * Enters drag ("FDOP") mode: from now until the release of pidButton, every event of e's pointer
	 * goes to this portfolio only (its behaviour, then customProcessFDOPevent with the PORT point
	 * where the mode was entered); the release ends the mode with customProcessEndOfFDOPmode.
	 */
	public void enterFDOPmode(PortfolioEvent e, int pidButton) { throw new UnsupportedOperationException(TODO); }

	public abstract void customRepaintTileForThisPortfolioNotChildren(Rectangle r, BufferedImage update, Graphics2D g);
	protected abstract boolean customProcessEventForThisPortfolioNotChildren(PortfolioEvent e, boolean weAreSecondaryTarget);
	protected abstract void customProcessFDOPevent(PortfolioEvent e, double PORTxWhenEnteredFDOPmode, double PORTyWhenEnteredFDOPmode);
	protected abstract void customProcessEndOfFDOPmode(PointInputDevice pid, int pidButton);
}
