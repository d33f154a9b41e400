/*
 * Each portfolio owns at most one tile in the state manager and keeps an ordered child list that
 * drives both drawing and hit testing. addTilesBottomToTop feeds the server's tile reordering, and
 * addHitsTopToBottom feeds event dispatch. Visibility and placement cascade down the subtree:
 * setVisibleWhenParentVisible recomputes shown, and setPORTtoDESK moves children by the same
 * change. After destruction, public mutators throw IllegalStateException, while event offers skip
 * the custom hooks.
 */
package t3.portfolios;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import Jama.Matrix;

import t3.hrd.state.OrderedElement;
import t3.hrd.state.ScaRotTraTransformImmutable;
import t3.hrd.state.ScaRotTraTransformImmutableUniformScale;
import t3.hrd.state.Tile;

/**
 * A node of the portfolio tree, with or without a tile of its own. Made and used on the portfolio
 * server's state thread only. Children are drawn above their parent, in order; PORT space has its
 * origin at the tile's centre, one unit a tile pixel, y up.
 */
public abstract class Portfolio {

	public final PortfolioServer portfolioServer;
	public final Portfolio parent;
	public final List<Portfolio> childrenTopToBottomReadOnly;
	public final boolean isRoot;
	public final boolean hasTile;
	/** may be null */
	public final PortfolioCommonBehaviour commonBehaviour;
	public final int tileFlags, portfolioFlags;

	/**
	 * Index 0 is the topmost child.
	 */
	private final List<Portfolio> childrenTopToBottom = new ArrayList<Portfolio>();
	private final Tile tile;
	private final int tileWidth, tileHeight;
	/**
	 * Starts at scale 1, with no rotation, at the DESK origin, until setPORTtoDESK places it.
	 */
	private ScaRotTraTransformImmutableUniformScale tPORTtoDESK = new ScaRotTraTransformImmutableUniformScale(1, 0, 0, 0);
	private boolean visibleWhenParentVisible;
	/** visibleWhenParentVisible here and at every ancestor (the root is shown) */
	private boolean shown;
	/** read by other threads too (VerboseRepaintManager) */
	private volatile boolean destroyed;
	private int compressionHint;

	public Portfolio(boolean isRoot, PortfolioServer portfolioServer, Portfolio parent, PortfolioCommonBehaviour commonBehaviour,
			boolean hasTile, int tileWidth, int tileHeight, int tileFlags, int portfolioFlags) {
		// A destroyed parent throws here, before any tile is created.
		if (parent != null) parent.checkNotDestroyed();
		this.isRoot = isRoot;
		this.portfolioServer = portfolioServer;
		this.parent = parent;
		this.commonBehaviour = commonBehaviour;
		this.hasTile = hasTile;
		// A portfolio without a tile reports size 0, so its whole-tile repaint is empty and hit
		// tests never select it.
		this.tileWidth = hasTile ? tileWidth : 0;
		this.tileHeight = hasTile ? tileHeight : 0;
		this.tileFlags = tileFlags;
		this.portfolioFlags = portfolioFlags;
		this.childrenTopToBottomReadOnly = Collections.unmodifiableList(childrenTopToBottom);
		// Only the root starts shown; any other portfolio needs setVisibleWhenParentVisible(true)
		// on itself and on every ancestor below the root.
		this.shown = isRoot;
		if (hasTile) {
			tile = portfolioServer.remoteHRDServer.stateManager.opCreateTileAutogenerateId(tileWidth, tileHeight, tileFlags);
			// The tile is registered before any repaint is triggered, so the server's repaint
			// callback can map the tile back to this portfolio.
			portfolioServer.registerTile(tile, this);
			setTileAff();
		} else {
			tile = null;
		}
		if (parent != null) {
			// Inserting at 0 puts the newest child above its siblings. Tile order is rebuilt only
			// if this portfolio has a tile, since tileless portfolios add nothing to it.
			parent.childrenTopToBottom.add(0, this);
			if (hasTile) portfolioServer.reorderTilesAsTree();
		}
		if (hasTile) triggerRepaintEntireTile();
	}

	/** null if none */
	public Tile getTile() { return tile; }
	public ScaRotTraTransformImmutableUniformScale getPORTtoDESK() { return tPORTtoDESK; }
	public boolean isDestroyed() { return destroyed; }
	public int getTileWidthInTILE() { return tileWidth; }
	public int getTileHeightInTILE() { return tileHeight; }

	public void setVisibleWhenParentVisible(boolean v) {
		checkNotDestroyed();
		visibleWhenParentVisible = v;
		updateShown();
	}

	private void updateShown() {
		// isRoot is tested first, so the root's null parent is never read.
		shown = isRoot || (visibleWhenParentVisible && parent.shown);
		// A visibility op is sent only when the tile's visibility actually changes, but every
		// child is recomputed, because each child's shown depends on this one.
		if (tile != null && tile.isVisible() != shown) tile.opSetVisibility(shown);
		for (Portfolio c : childrenTopToBottom) c.updateShown();
	}

	/** Hides and destroys the tiles of this portfolio and its descendants, and leaves the tree. */
	public void destroyThisAndAllDescendants() {
		checkNotDestroyed();
		// The loop runs over a copy because each child removes itself from childrenTopToBottom;
		// descendants are destroyed before this portfolio.
		for (Portfolio c : new ArrayList<Portfolio>(childrenTopToBottom)) c.destroyThisAndAllDescendants();
		if (tile != null) {
			if (tile.isVisible()) tile.opSetVisibility(false);
			portfolioServer.remoteHRDServer.stateManager.opDestroyTile(tile);
			portfolioServer.unregisterTile(tile);
		}
		if (parent != null) parent.childrenTopToBottom.remove(this);
		destroyed = true;
	}

	/** Places this portfolio; its descendants keep their place relative to it. */
	public void setPORTtoDESK(ScaRotTraTransformImmutableUniformScale tPORTtoDESK) {
		checkNotDestroyed();
		// delta is the new DESK transform times the inverse of the old one, the change this move
		// makes. Applying it to each child keeps the child's place relative to this portfolio: a
		// move of 10 DESK units right moves each child 10 right. It is computed only when there
		// are children, its sole use.
		Matrix delta = childrenTopToBottom.isEmpty() ? null
				: tPORTtoDESK.getMatrix2dHomogReadOnly().times(this.tPORTtoDESK.getMatrix2dHomogReadOnly().inverse());
		this.tPORTtoDESK = tPORTtoDESK;
		if (tile != null) setTileAff();
		for (Portfolio c : childrenTopToBottom) {
			ScaRotTraTransformImmutable t = new ScaRotTraTransformImmutable(delta.times(c.tPORTtoDESK.getMatrix2dHomogReadOnly()));
			// The product is split back into scale, angle and translation for the child, which
			// recurses so its own children follow as well.
			c.setPORTtoDESK(new ScaRotTraTransformImmutableUniformScale(t.getSx(), t.getThetaClockwise(), t.getTx(), t.getTy()));
		}
	}

	private void setTileAff() {
		ScaRotTraTransformImmutableUniformScale t = tPORTtoDESK;
		// Passes the DESK point of the PORT origin (the tile centre), the tile size times the
		// uniform scale, and the angle; a 200x100 tile at scale 0.5 measures 100x50 on the desk.
		tile.opSetAff(t.getTx(), t.getTy(), tileWidth * t.getSx(), tileHeight * t.getSx(), t.getThetaClockwise());
	}

	/** Repaints region r (TILE coordinates, clipped to the tile) and sends it to the clients. */
	public void triggerRepaintTile(Rectangle r) {
		checkNotDestroyed();
		if (tile == null) return;
		// The hint most recently set applies to this repaint and to later ones.
		tile.opRepaintUnbacked(r, compressionHint);
	}

	public void triggerRepaintEntireTile() {
		triggerRepaintTile(new Rectangle(0, 0, tileWidth, tileHeight));
	}

	/** compression hint for this portfolio's tile updates (OpUpdateTileContents: 0 none, 1 RLE) */
	public void setTileUpdateCompressionHint(int compressionHint) {
		checkNotDestroyed();
		this.compressionHint = compressionHint;
	}

	/**
	 * Enters drag ("FDOP") mode: from now until the release of pidButton, every event of e's pointer
	 * goes to this portfolio only (its behaviour, then customProcessFDOPevent with the PORT point
	 * where the mode was entered); the release ends the mode with customProcessEndOfFDOPmode.
	 * Nothing changes if the pointer is in drag mode already.
	 */
	public void enterFDOPmode(PortfolioEvent e, int pidButton) {
		checkNotDestroyed();
		PointInputDevice pid = e.pointInputDevice;
		// A drag held by a destroyed portfolio counts as over, so this portfolio may take the
		// pointer.
		if (pid.fdopPortfolio != null && !pid.fdopPortfolio.destroyed) return;
		pid.fdopPortfolio = this;
		pid.fdopButton = pidButton;
		// The PORT point is taken under the placement at entry and is not updated if the portfolio
		// moves later.
		pid.fdopPORTx = e.getPORTx(this);
		pid.fdopPORTy = e.getPORTy(this);
	}

	private void checkNotDestroyed() {
		if (destroyed) throw new IllegalStateException("Portfolio is destroyed");
	}

	/** this portfolio's tile (if any) and its descendants', bottom to top */
	void addTilesBottomToTop(List<OrderedElement> l) {
		if (tile != null) l.add(tile);
		// Children are walked from the end of the list, bottom child first. For children [A, B]
		// listed top to bottom, the order is this tile, then B's subtree, then A's.
		for (int i = childrenTopToBottom.size() - 1; i >= 0; i--) childrenTopToBottom.get(i).addTilesBottomToTop(l);
	}

	/** the shown portfolios with a tile under e's point, top to bottom */
	void addHitsTopToBottom(PortfolioEvent e, List<Portfolio> l) {
		// A hidden child is skipped together with its whole subtree; children come before this
		// portfolio's own tile because they are drawn above it.
		for (Portfolio c : childrenTopToBottom)
			if (c.shown) c.addHitsTopToBottom(e, l);
		if (tile != null && shown && e.isPointOnTile(this)) l.add(this);
	}

	boolean offerEvent(PortfolioEvent e, boolean weAreSecondaryTarget) {
		// When the behaviour uses the event, the custom hook is not called; the destroyed check
		// covers a behaviour that destroyed the portfolio.
		if (commonBehaviour != null && commonBehaviour.behaviourProcessEvent(this, e, weAreSecondaryTarget)) return true;
		return !destroyed && customProcessEventForThisPortfolioNotChildren(e, weAreSecondaryTarget);
	}

	void offerFDOPevent(PortfolioEvent e, PointInputDevice pid) {
		if (commonBehaviour != null
				&& commonBehaviour.behaviourProcessFDOPevent(this, e, pid.fdopButton, pid.fdopPORTx, pid.fdopPORTy)) return;
		// As in offerEvent, the behaviour may take the drag event first, and the hook is skipped
		// for a destroyed portfolio.
		if (!destroyed) customProcessFDOPevent(e, pid.fdopPORTx, pid.fdopPORTy);
	}

	void endFDOPmode(PointInputDevice pid) {
		// Cleared before the hook runs, so the hook may start a new drag on this pointer.
		pid.fdopPortfolio = null;
		if (!destroyed) customProcessEndOfFDOPmode(pid, pid.fdopButton);
	}

	/** Paint region r of the tile into g (TILE coordinates); g paints the image update. */
	public abstract void customRepaintTileForThisPortfolioNotChildren(Rectangle r, BufferedImage update, Graphics2D g);
	/** @return true if e was used, so that it is offered to nobody else */
	protected abstract boolean customProcessEventForThisPortfolioNotChildren(PortfolioEvent e, boolean weAreSecondaryTarget);
	protected abstract void customProcessFDOPevent(PortfolioEvent e, double PORTxWhenEnteredFDOPmode, double PORTyWhenEnteredFDOPmode);
	protected abstract void customProcessEndOfFDOPmode(PointInputDevice pid, int pidButton);
}
