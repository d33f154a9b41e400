package t3.hrd.renderer;

/**
 * Information on a texture as it has been sent to the graphics card for projector rendering.
 */
class TextureOnProjector {

	/** name of the texture on the graphics card */
	final int textureName;

	/** width and height of the texture */
	final int w, h;

	/** width and height of the used extent of the texture */
	final int extW, extH;

	/** texture coordinates of the extent's edges, as fractions of w and h */
	final double fracRightX, fracTopY, fracLeftX, fracBottomY;

	public TextureOnProjector( int textureName, int w, int h, int extW, int extH ) {
		this.textureName = textureName;
		this.w = w;
		this.h = h;
		this.extW = extW;
		this.extH = extH;
		// Uses the last texel index, not the extent. Example: w=256, extW=200 gives 199/256 =
		// 0.777, and fracLeftX is 0.
		fracRightX = getTextureXCoordFromTileXCoord(extW - 1) / (double) this.w;
		fracLeftX = getTextureXCoordFromTileXCoord(0) / (double) this.w;
		fracTopY = getTextureYCoordFromTileYCoord(extH - 1) / (double) this.h;
		fracBottomY = getTextureYCoordFromTileYCoord(0) / (double) this.h;
	}

	public int getTextureXCoordFromTileXCoord( final int x ) {
		return x;
	}

	public int getTextureYCoordFromTileYCoord( final int y ) {
		return y;
	}

	@Override
	public String toString() {
		return super.toString() + " textureName=" + textureName + " w=" + w + " h=" + h;
	}
}
