/*
 * Each projector's GL listener turns the shared desk state into one frame. init builds the
 * black-out/blend mask texture for a new context, reshape sets a fixed frustum, and display brings
 * tile textures up to date before drawing tiles and links in order, cursors, the program's
 * overlay, the info text and finally the mask over everything. Vertices are transformed to TOGL on
 * the CPU, so the modelview stays identity. Under texture sharing the first projector keeps
 * textures for every visible backed tile and the others only read its map; the primary is first in
 * the list the frame loop renders in order.
 */
package t3.hrd.renderer;

import Jama.Matrix;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.glu.GLU;

import t3.hrd.state.JOGLHelper;
import t3.hrd.state.Link;
import t3.hrd.state.OrderedElement;
import t3.hrd.state.Tile;
import t3.hrd.state.UnwarpedRect;

/**
 * Draws the desk on one projector's canvas: tiles (with their unwarped rects) and links in the
 * state's order, cursors, the overlay, the info string and, last, the black-out/blend mask.
 * Texture rows hold image rows top row first, so texture y grows downwards in the image.
 */
class ProjectorOpenGLCanvasRepainter implements GLEventListener {

	private static final Logger logger = Logger.getLogger("t3.hrd.renderer");
	private static final GLU glu = new GLU();
	private static final Font INFO_FONT = new Font("SansSerif", Font.PLAIN, 14);

	final Projector projector;

	/** textures owned by this projector's context, by tile; other projectors use the primary's when sharing */
	final Map<Tile, TextureOnProjector> texturesByTile = new HashMap<Tile, TextureOnProjector>();
	private TextureOnProjector maskTexture;
	private TextureOnProjector infoTexture;
	/**
	 * The string infoTexture was made from; a new texture is rendered only when hrd.infoString
	 * differs from it.
	 */
	private String infoTextureString;

	ProjectorOpenGLCanvasRepainter(Projector projector) {
		this.projector = projector;
	}

	public void init(GLAutoDrawable drawable) {
		GL gl = drawable.getGL();
		final ProjectorTransforms t = projector.transforms;
		gl.glClearColor(0f, 0f, 0f, 0f);
		gl.glDisable(GL.GL_DEPTH_TEST);
		gl.glEnable(GL.GL_BLEND);
		gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL.GL_TEXTURE_2D);
		// REPLACE makes textured quads show the texture's own colour and alpha, ignoring the
		// current colour that links set.
		gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, GL.GL_REPLACE);

		// a new context holds no textures
		texturesByTile.clear();
		infoTexture = null;
		infoTextureString = null;

		// The mask is painted in FBT coordinates (y up), so its rows go to the texture bottom row first.
		BufferedImage mask = new BufferedImage(JOGLHelper.getNearestPowerOfTwoGE(t.fbWidth),
				JOGLHelper.getNearestPowerOfTwoGE(t.fbHeight), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = mask.createGraphics();
		t.paintBlendImage(projector.hrdRenderer.blendOptions, g, projector.hrdRenderer.projectors, false);
		g.dispose();
		// The image size is rounded up to powers of two while the extent passed is the framebuffer
		// size; a 1024 x 768 framebuffer gives a 1024 x 1024 image, and display samples the mask
		// with t from 0 at the bottom up to 768 / 1024 = 0.75, matching its bottom-row-first
		// layout.
		maskTexture = createTexture(gl, mask, t.fbWidth, t.fbHeight);
		logger.fine("Made the mask texture of projector " + t.projectorConfig.graphicsDeviceIndex);
		JOGLHelper.oglThrowExceptionIfError(gl, glu);
	}

	public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
		GL gl = drawable.getGL();
		gl.glViewport(0, 0, width, height);
		// the frustum of ProjectorTransforms.mTOGLtoFB
		gl.glMatrixMode(GL.GL_PROJECTION);
		gl.glLoadIdentity();
		// The frustum uses only ProjectorTransforms constants, never the window size, so the
		// mapping from TOGL to the framebuffer is the one those transforms assume.
		gl.glFrustum(ProjectorTransforms.openGlView_left, ProjectorTransforms.openGlView_left + ProjectorTransforms.openGlView_width,
				ProjectorTransforms.openGlView_bottom, ProjectorTransforms.openGlView_bottom + ProjectorTransforms.openGlView_height,
				ProjectorTransforms.openGlView_near, ProjectorTransforms.openGlView_far);
		gl.glMatrixMode(GL.GL_MODELVIEW);
		// Identity, because every vertex is already transformed to TOGL before it is sent.
		gl.glLoadIdentity();
		JOGLHelper.oglThrowExceptionIfError(gl, glu);
	}

	public void display(GLAutoDrawable drawable) {
		GL gl = drawable.getGL();
		final HRDRenderer hrd = projector.hrdRenderer;
		final ProjectorTransforms t = projector.transforms;

		// (1) textures
		final Map<Tile, TextureOnProjector> textures;
		// Without sharing, each projector uploads only the tiles visible in its own part of the
		// desk.
		if (hrd.shareTexturesBetweenContextsPrimaryProjector == null) {
			updateTextures(gl, projector.tilesVisibleInThisProjectorsDeskSpaceImmutable);
			textures = texturesByTile;
		} else if (hrd.shareTexturesBetweenContextsPrimaryProjector == projector) {
			// the primary keeps textures for every visible backed tile, wherever it is
			Set<Tile> visibleBackedTiles = new HashSet<Tile>();
			for (OrderedElement el : hrd.stateManager.tilesAndLinksInOrderReadOnly) {
				if (el instanceof Tile && ((Tile) el).tileType == 0 && ((Tile) el).isVisible()) {
					visibleBackedTiles.add((Tile) el);
				}
			}
			updateTextures(gl, visibleBackedTiles);
			textures = texturesByTile;
		} else {
			// A borrowing projector uploads nothing and draws from the primary's map as the
			// primary last left it.
			textures = hrd.shareTexturesBetweenContextsPrimaryProjector.openGLcanvasRepainter.texturesByTile;
		}

		// (2) tiles and links, first in the order drawn first
		gl.glClear(GL.GL_COLOR_BUFFER_BIT);
		for (OrderedElement el : hrd.stateManager.tilesAndLinksInOrderReadOnly) {
			if (el instanceof Tile) {
				Tile tile = (Tile) el;
				TextureOnProjector tp = textures.get(tile);
				// Only backed tiles (tileType 0) that have a texture are drawn; the visibility
				// test is needed because a borrowed map holds tiles from the whole desk.
				if (tile.tileType == 0 && tp != null && projector.tilesVisibleInThisProjectorsDeskSpaceImmutable.contains(tile)) {
					oglDrawTile(gl, tile, tp);
				}
			} else if (el instanceof Link && projector.linksVisibleInThisProjectorsDeskSpaceImmutable.contains(el)) {
				Link link = (Link) el;
				// Texturing is turned off so the link is filled with its own colour; oglDrawTile
				// turns it back on.
				gl.glDisable(GL.GL_TEXTURE_2D);
				JOGLHelper.oglColor(gl, link.color);
				for (List<Matrix> mDESKpoly : link.getmDESKpolyPoints()) {
					JOGLHelper.oglTesselateAndDraw2hmPoly(gl, mDESKpoly, t.mDESKtoTOGL);
				}
			}
		}

		// (3) cursors, (4) overlay
		hrd.stateListener.oglDrawCursorsOnProjector(gl, projector);
		// The overlay follows the cursors, which follow all tiles and links, so each lies over
		// what came before it.
		hrd.callBacks.callback_oglPaintOverlay(gl, projector);

		// (5) info string in the top left corner
		String s = hrd.infoString;
		// s holds a single read of the volatile field, so the string compared and the string drawn
		// are the same even if a log message changes it meanwhile.
		if (s != null) {
			if (!s.equals(infoTextureString)) {
				if (infoTexture != null) {
					// The old texture is deleted before the new one is made, so changing strings
					// do not pile up textures in the context.
					gl.glDeleteTextures(1, new int[] { infoTexture.textureName }, 0);
				}
				infoTexture = createInfoTexture(gl, s);
				infoTextureString = s;
			}
			// Framebuffer y grows upwards, so the top is fbHeight - 10; with fbHeight 768 and text
			// 21 pixels high the quad spans y 737 to 758.
			int left = 10, top = t.fbHeight - 10;
			// The bottom edge samples t = extH / h and the top t = 0, because the text image's
			// first row is its top; for extH 21 and h 32 that is 0.65625.
			oglDrawFBrect(gl, infoTexture, left, top - infoTexture.extH, left + infoTexture.extW, top,
					0, infoTexture.extH / (double) infoTexture.h, infoTexture.extW / (double) infoTexture.w, 0);
		}

		// (6) the mask over the whole window
		oglDrawFBrect(gl, maskTexture, 0, 0, t.fbWidth, t.fbHeight,
				0, 0, t.fbWidth / (double) maskTexture.w, t.fbHeight / (double) maskTexture.h);

		JOGLHelper.oglThrowExceptionIfError(gl, glu);
	}

	public void displayChanged(GLAutoDrawable drawable, boolean modeChanged, boolean deviceChanged) {
	}

	/**
	 * Makes texturesByTile hold a texture for each wanted tile and no other: deletes the others',
	 * uploads the whole image of new ones and this frame's content updates of the rest.
	 */
	private void updateTextures(GL gl, Set<Tile> wanted) {
		// Tiles no longer wanted lose their texture, removed through the iterator so the loop over
		// the map stays valid.
		for (Iterator<Map.Entry<Tile, TextureOnProjector>> it = texturesByTile.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Tile, TextureOnProjector> e = it.next();
			if (!wanted.contains(e.getKey())) {
				gl.glDeleteTextures(1, new int[] { e.getValue().textureName }, 0);
				it.remove();
			}
		}
		// Tiles uploaded whole this frame skip the partial updates below, since their full image
		// already includes them.
		Set<Tile> created = new HashSet<Tile>();
		for (Tile tile : wanted) {
			if (!texturesByTile.containsKey(tile)) {
				texturesByTile.put(tile, createTexture(gl, tile.getImageForReadingOnlyNoPainting(), tile.getWidth(), tile.getHeight()));
				created.add(tile);
			}
		}
		for (StateListenerForHRDRenderer.TileContentUpdate u : projector.hrdRenderer.stateListener.tileContentUpdatesForBackedTiles) {
			TextureOnProjector tp = texturesByTile.get(u.tile);
			if (tp == null || created.contains(u.tile)) {
				continue;
			}
			// The tile's image already holds the update (and any later one in this frame).
			Rectangle r = new Rectangle(u.x, u.y, u.image.getWidth(), u.image.getHeight())
					.intersection(new Rectangle(0, 0, u.tile.getWidth(), u.tile.getHeight()));
			// r is the update clipped to the tile: a 50 x 50 update at (180, 140) on a 200 x 150
			// tile leaves (180, 140, 20, 10), and one wholly outside leaves an empty rect that is
			// skipped.
			if (r.isEmpty()) {
				continue;
			}
			BufferedImage image = u.tile.getImageForReadingOnlyNoPainting();
			gl.glBindTexture(GL.GL_TEXTURE_2D, tp.textureName);
			// The row length and the two skips make GL read just rectangle r out of the whole
			// image's pixel array.
			gl.glPixelStorei(GL.GL_UNPACK_ROW_LENGTH, image.getWidth());
			gl.glPixelStorei(GL.GL_UNPACK_SKIP_PIXELS, r.x);
			gl.glPixelStorei(GL.GL_UNPACK_SKIP_ROWS, r.y);
			gl.glTexSubImage2D(GL.GL_TEXTURE_2D, 0, r.x, r.y, r.width, r.height,
					GL.GL_BGRA, GL.GL_UNSIGNED_INT_8_8_8_8_REV, intBufferOf(image));
			// Pixel-store settings belong to the whole context, so they go back to 0 before the
			// next whole-image upload in createTexture.
			gl.glPixelStorei(GL.GL_UNPACK_ROW_LENGTH, 0);
			gl.glPixelStorei(GL.GL_UNPACK_SKIP_PIXELS, 0);
			gl.glPixelStorei(GL.GL_UNPACK_SKIP_ROWS, 0);
		}
	}

	/**
	 * Uploads a whole TYPE_INT_ARGB image of power-of-two size whose used extent is extW x extH
	 * from its top left.
	 */
	private static TextureOnProjector createTexture(GL gl, BufferedImage image, int extW, int extH) {
		int[] names = new int[1];
		gl.glGenTextures(1, names, 0);
		gl.glBindTexture(GL.GL_TEXTURE_2D, names[0]);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
		// Clamping keeps linear sampling at the texture's edges from wrapping round to the
		// opposite side.
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
		// GL_BGRA with UNSIGNED_INT_8_8_8_8_REV reads each int as alpha, red, green, blue from
		// high byte to low, the layout of TYPE_INT_ARGB pixels, so the array is uploaded without
		// conversion.
		gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGBA8, image.getWidth(), image.getHeight(), 0,
				GL.GL_BGRA, GL.GL_UNSIGNED_INT_8_8_8_8_REV, intBufferOf(image));
		return new TextureOnProjector(names[0], image.getWidth(), image.getHeight(), extW, extH);
	}

	private static IntBuffer intBufferOf(BufferedImage image) {
		// The raster's own int array is wrapped, not copied, so this works only for images backed
		// by a DataBufferInt and always sees their current pixels.
		return IntBuffer.wrap(((DataBufferInt) image.getRaster().getDataBuffer()).getData());
	}

	private static TextureOnProjector createInfoTexture(GL gl, String s) {
		BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D sg = scratch.createGraphics();
		FontMetrics fm = sg.getFontMetrics(INFO_FONT);
		sg.dispose();
		// Four pixels of padding left and right and two above and below; text 100 wide and 17 high
		// gives w 108, h 21 and a 128 x 32 texture.
		int w = fm.stringWidth(s) + 8, h = fm.getHeight() + 4;
		BufferedImage b = new BufferedImage(JOGLHelper.getNearestPowerOfTwoGE(w), JOGLHelper.getNearestPowerOfTwoGE(h),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = b.createGraphics();
		g.setColor(new Color(0, 0, 0, 160));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		g.setFont(INFO_FONT);
		g.drawString(s, 4, 2 + fm.getAscent());
		g.dispose();
		return createTexture(gl, b, w, h);
	}

	private void oglDrawTile(GL gl, Tile tile, TextureOnProjector tp) {
		final ProjectorTransforms t = projector.transforms;
		// The tile's standard unit square goes to DESK by the tile's transform and on to TOGL, so
		// the four corners below are those of the unit square.
		Matrix mStandardRectToTOGL = t.mDESKtoTOGL.times(tile.getTstandardRectToDESK().getMatrix2dHomogReadOnly());
		gl.glEnable(GL.GL_TEXTURE_2D);
		gl.glBindTexture(GL.GL_TEXTURE_2D, tp.textureName);
		// The tile's bottom (standard y = 0) shows the image's last row, the texture's fracTopY.
		gl.glBegin(GL.GL_QUADS);
		gl.glTexCoord2d(tp.fracLeftX, tp.fracTopY);
		JOGLHelper.oglVertex4dFromM(gl, mStandardRectToTOGL.times(JOGLHelper.getMFromD(0, 0, 1)));
		gl.glTexCoord2d(tp.fracRightX, tp.fracTopY);
		JOGLHelper.oglVertex4dFromM(gl, mStandardRectToTOGL.times(JOGLHelper.getMFromD(1, 0, 1)));
		gl.glTexCoord2d(tp.fracRightX, tp.fracBottomY);
		JOGLHelper.oglVertex4dFromM(gl, mStandardRectToTOGL.times(JOGLHelper.getMFromD(1, 1, 1)));
		gl.glTexCoord2d(tp.fracLeftX, tp.fracBottomY);
		JOGLHelper.oglVertex4dFromM(gl, mStandardRectToTOGL.times(JOGLHelper.getMFromD(0, 1, 1)));
		gl.glEnd();

		// Unwarped rects: one texel per framebuffer pixel, axis-aligned, centred where the rect's
		// centre lands, on whole pixels.
		for (UnwarpedRect ur : tile.getUnwarpedRectsReadOnly()) {
			Rectangle r = ur.r;
			Matrix mDESKcentre = tile.getmDESKfromTILE(r.getCenterX(), r.getCenterY());
			double[] dFBTcentre = JOGLHelper.getDFromM(t.mDESKtoFBT.times(mDESKcentre));
			// Rounding puts the rect on whole pixels; a centre at (400.3, 300.8) with a 101 x 50
			// rect gives left 350 and bottom 276.
			double left = Math.round(dFBTcentre[0] / dFBTcentre[2] - r.width / 2.0);
			double bottom = Math.round(dFBTcentre[1] / dFBTcentre[2] - r.height / 2.0);
			// The quad's bottom edge samples the rect's last image row, (r.y + r.height) / h, and
			// its top r.y / h, since image rows run top first.
			oglDrawFBrect(gl, tp, left, bottom, left + r.width, bottom + r.height,
					r.x / (double) tp.w, (r.y + r.height) / (double) tp.h, (r.x + r.width) / (double) tp.w, r.y / (double) tp.h);
		}
	}

	/**
	 * Draws a textured axis-aligned quad given in framebuffer pixels (y up), with the texture
	 * coordinates of its left, bottom, right and top edges.
	 */
	private void oglDrawFBrect(GL gl, TextureOnProjector tp, double left, double bottom, double right, double top,
			double sLeft, double tBottom, double sRight, double tTop) {
		gl.glEnable(GL.GL_TEXTURE_2D);
		gl.glBindTexture(GL.GL_TEXTURE_2D, tp.textureName);
		gl.glBegin(GL.GL_QUADS);
		gl.glTexCoord2d(sLeft, tBottom);
		oglVertexFromFB(gl, left, bottom);
		gl.glTexCoord2d(sRight, tBottom);
		oglVertexFromFB(gl, right, bottom);
		gl.glTexCoord2d(sRight, tTop);
		oglVertexFromFB(gl, right, top);
		gl.glTexCoord2d(sLeft, tTop);
		oglVertexFromFB(gl, left, top);
		gl.glEnd();
	}

	/** a framebuffer point at the near end of the depth range, the plane of mWOGLtoTOGL */
	private void oglVertexFromFB(GL gl, double xFB, double yFB) {
		JOGLHelper.oglVertex4dFromM(gl, projector.transforms.mFBtoTOGL.times(
				JOGLHelper.getMFromD(new double[] { xFB, yFB, ProjectorTransforms.openGlView_depthRangeN, 1 })));
	}
}
