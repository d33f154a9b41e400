package t3.hrd.state;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;

/**
 * SKELETON - to be filled in.
 */
public class Tile extends OrderedElement {
	private static final String TODO = "skeleton";

	public final int tileType;

	Tile(StateManager stateManager, int elId, int w, int h, int flags) {
		super(stateManager, elId);
		tileType = 0;
	}

	public int getWidth() { throw new UnsupportedOperationException(TODO); }
	public int getHeight() { throw new UnsupportedOperationException(TODO); }
	public int getFlags() { throw new UnsupportedOperationException(TODO); }
	public boolean isVisible() { throw new UnsupportedOperationException(TODO); }
	void destroyed() { throw new UnsupportedOperationException(TODO); }
	public boolean isDestroyed() { throw new UnsupportedOperationException(TODO); }
	public double getDESKcentreX() { throw new UnsupportedOperationException(TODO); }
	public double getDESKcentreY() { throw new UnsupportedOperationException(TODO); }
	public double getDESKwidth() { throw new UnsupportedOperationException(TODO); }
	public double getDESKheight() { throw new UnsupportedOperationException(TODO); }
	public double getThetaClockwise() { throw new UnsupportedOperationException(TODO); }
	public ScaRotTraTransformImmutable getTstandardRectToDESK() { throw new UnsupportedOperationException(TODO); }
	public Rectangle2D getrDESKboundingBox() { throw new UnsupportedOperationException(TODO); }
	public List<UnwarpedRect> getUnwarpedRectsReadOnly() { throw new UnsupportedOperationException(TODO); }
	public Tile getSplitParentOrNull() { throw new UnsupportedOperationException(TODO); }
	public int getSplitOffsetX() { throw new UnsupportedOperationException(TODO); }
	public int getSplitOffsetY() { throw new UnsupportedOperationException(TODO); }
	public Tile[][] getSplitComponentsPackedByColForReadOnly() { throw new UnsupportedOperationException(TODO); }
	public BufferedImage createCompatibleBufferedImage(int w, int h) { throw new UnsupportedOperationException(TODO); }
	public BufferedImage getImageForReadingOnlyNoPainting() { throw new UnsupportedOperationException(TODO); }
	public void opUpdateContents(int x, int y, BufferedImage image, int compressionHint) { throw new UnsupportedOperationException(TODO); }
	public void opUpdateContentsByCopyingFromOtherTile(int sx, int sy, int dx, int dy, int w, int h, Tile source) { throw new UnsupportedOperationException(TODO); }
	public void opRepaintUnbacked(Rectangle r, int compressionHint) { throw new UnsupportedOperationException(TODO); }
	public void opSetAff(double DESKcentreX, double DESKcentreY, double DESKwidth, double DESKheight, double thetaClockwise) { throw new UnsupportedOperationException(TODO); }
	public void opSetVisibility(boolean visible) { throw new UnsupportedOperationException(TODO); }
	public UnwarpedRect opCreateUnwarpedRect(Rectangle r) { throw new UnsupportedOperationException(TODO); }
	public void opDestroyAllUnwarpedRectsIntersecting(Rectangle r) { throw new UnsupportedOperationException(TODO); }
}
