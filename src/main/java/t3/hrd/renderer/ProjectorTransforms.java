package t3.hrd.renderer;

import Jama.Matrix;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import t3.hrd.state.JOGLHelper;

/**
 * Holds the chain of transformations between the coordinate spaces used when rendering a projector:
 * DESK (desk space), UOGL, WOGL, TOGL, FB (framebuffer) and FBT (framebuffer with z discarded),
 * and computes the non-blacked areas and blend images of the projectors.
 */
public class ProjectorTransforms {

	private static final Logger logger = Logger.getLogger("t3.hrd.renderer");

	/** Whether BLENDING is on. */
	public static final boolean BLEND = true;

	public static final double openGlView_left = -1;
	public static final double openGlView_width = 2;
	public static final double openGlView_bottom = -1;
	public static final double openGlView_height = 2;
	public static final double openGlView_z = -1;
	public static final double openGlView_near = 1;
	public static final double openGlView_far = 60;
	public static final double openGlView_depthRangeF = 1;
	public static final double openGlView_depthRangeN = 0;

	/** Discards the z coordinate of framebuffer points without projecting. */
	public static final Matrix mFBtoFBT = JOGLHelper.getm3hTo2hDiscardZDoNotProject();

	/**
	 * Putting every point on z = -1, the near plane of the frustum (-1, 1, -1, 1, 1, 60) used for
	 * mTOGLtoFB, leaves x and y unchanged under projection. The WOGL square therefore fills the
	 * whole framebuffer.
	 */
	public static final Matrix mWOGLtoTOGL =
			JOGLHelper.getm2hTo3hSettingZToConst(
					openGlView_z);

	/** Corners of the WOGL square, clockwise. */
	public static final Matrix[] mWOGLcornersOfProjectorLimitClockwise = getmWOGLcornersClockwise();

	/**
	 * Static fields initialise in textual order, so this must stay below mWOGLtoTOGL and the
	 * corner array or it would read null.
	 */
	public static final Matrix[] mTOGLcornersOfProjectorLimitClockwise =
			JOGLHelper.applyMatrixToSetOfMatrices(
					mWOGLtoTOGL,
					mWOGLcornersOfProjectorLimitClockwise);

	/** from constructor */
	public final ProjectorConfig projectorConfig;

	/** Bounding box of the projector limit in desk space. */
	public final Rectangle2D rDESKdeskSpaceAlignedRect;

	/** from constructor */
	public final Matrix[] mDESKcornersOfProjectorLimitClockwiseInWOGL;

	/**
	 * A GeneralPath of mDESKcornersOfProjectorLimitClockwiseInWOGL.
	 */
	public final GeneralPath gpDESKcornersOfProjectorLimitClockwiseInWOGL;

	public final boolean UOGLtoWOGLflipsVert;

	public final boolean UOGLtoWOGLflipsHoriz;

	public final double UOGLtoWOGLrotation;

	/** from GraphicsDevice mode query, not compute. */
	public final int fbWidth;

	/** from GraphicsDevice mode query, not compute. */
	public final int fbHeight;

	public final Matrix mUOGLtoWOGL;

	public final Matrix mUOGLtoTOGL;

	public final Matrix mDESKtoUOGLpositiveScaleAndTranslateOnly;

	/**
	 * Viewport matrix times frustum projection matrix for the framebuffer size.
	 */
	public final Matrix mTOGLtoFB;

	public final Matrix mDESKtoTOGL;

	public final Matrix mDESKtoFB;

	public final Matrix mFBtoTOGL;

	public final Matrix mFBTtoDESK;

	public final Matrix mDESKtoFBT;

	Rectangle2D rDESKdeskSpaceAlignedNonBlackedRect;

	Area aDESKnonBlackedArea;

	Matrix[] mDESKcornersOfNonBlackedArea;

	// -- DEBUG SETTINGS --

	public static final boolean DEBUG_OUTPUT_BLEND_IMAGES = false;

	// -- END DEBUG SETTINGS --

	/** Width of overlapping blended regions. */
	private static final double widthOfOverlapRegions = 20;

	public static final boolean BLEND_USES_HARVILLE = false;

	/**
	 * The non-blacked areas are not computed here; see setNonBlackedAreas.
	 *
	 * @param projectorConfig
	 *            from constructor.
	 */
	ProjectorTransforms( final ProjectorConfig projectorConfig ) {

		// per params or GraphicsDevice mode query
		this.projectorConfig = projectorConfig;
		// The index must name an existing screen device, or the array access throws. The size is
		// the device's current display mode, read once here.
		fbWidth = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[projectorConfig.graphicsDeviceIndex]
				.
				getDisplayMode().getWidth();
		fbHeight = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[projectorConfig.graphicsDeviceIndex]
				.
				getDisplayMode().getHeight();

		mDESKcornersOfProjectorLimitClockwiseInWOGL = projectorConfig.mDESKcornersOfProjectorLimitClockwiseInWOGL;

		gpDESKcornersOfProjectorLimitClockwiseInWOGL =
				JOGLHelper
						.getGeneralPathFrom2hmPoly(
								mDESKcornersOfProjectorLimitClockwiseInWOGL);
		rDESKdeskSpaceAlignedRect = gpDESKcornersOfProjectorLimitClockwiseInWOGL.getBounds2D();

		// Homography from four corner pairs. The configured desk corners must follow the same
		// clockwise order as getmWOGLcornersClockwise, starting at WOGL (-1,-1).
		Matrix mWOGLtoDESK =
				JOGLHelper.getPlaneToPlaneHomogMatrixFromN2hmPointCorrespondances(
						getmWOGLcornersClockwise(),
						mDESKcornersOfProjectorLimitClockwiseInWOGL,
						4);

		mDESKtoUOGLpositiveScaleAndTranslateOnly =
				getmDESKtoUOGLpositiveScaleAndTranslateOnly(rDESKdeskSpaceAlignedRect);

		// base set:
		Matrix mWOGLtoUOGL = mDESKtoUOGLpositiveScaleAndTranslateOnly.times(mWOGLtoDESK);

		// Needs a non-degenerate corner quad. Jama's inverse fails on a singular matrix.
		mUOGLtoWOGL = mWOGLtoUOGL.inverse();

		mTOGLtoFB =
				JOGLHelper.getViewportMatrix(fbWidth, fbHeight, fbWidth / 2.0, fbHeight / 2.0, openGlView_depthRangeF,
						openGlView_depthRangeN)
						.times(
								JOGLHelper
										.getProjectionMatrixFromFrustum(openGlView_left, openGlView_left + openGlView_width,
												openGlView_bottom, openGlView_bottom + openGlView_height, openGlView_near, openGlView_far));

		mFBtoTOGL = mTOGLtoFB.inverse();

		// derived from base set and previous derivation:

		mUOGLtoTOGL = mWOGLtoTOGL.times(mUOGLtoWOGL);

		mDESKtoTOGL = mUOGLtoTOGL.times(mDESKtoUOGLpositiveScaleAndTranslateOnly);

		mDESKtoFB = mTOGLtoFB.times(mDESKtoTOGL);
		mDESKtoFBT = mFBtoFBT.times(mDESKtoFB);
		// mFBtoFBT drops z, so mDESKtoFBT is a 3x3 plane-to-plane matrix and can be inverted.
		mFBTtoDESK = mDESKtoFBT.inverse();

		// Copied from the config only; none of the matrices above depend on these flags.
		UOGLtoWOGLflipsHoriz = projectorConfig.UOGLtoWOGLflipsHoriz;
		UOGLtoWOGLflipsVert = projectorConfig.UOGLtoWOGLflipsVert;
		UOGLtoWOGLrotation = projectorConfig.UOGLtoWOGLrotationClockwise;
	}

	/**
	 * Transforms a point from UOGL to TOGL space.
	 */
	public double[] d2hUOGLtoD3hTOGL( final double[] d2hUOGL ) {
		return JOGLHelper.getDFromM(mUOGLtoTOGL.times(JOGLHelper.getMFromD(d2hUOGL)));
	}

	public double[] dDESKtoDTOGL( final double[] d2hDESK ) {
		return JOGLHelper.getDFromM(mDESKtoTOGL.times(JOGLHelper.getMFromD(d2hDESK)));
	}

	public double[][] dDESKsTodTOGLs( final double[][] dDESKs ) {
		double[][] dTOGLs = new double[dDESKs.length][];
		for( int i = 0; i < dDESKs.length; i++ ) {
			dTOGLs[i] = dDESKtoDTOGL(dDESKs[i]);
		}
		return dTOGLs;
	}

	/** Maps the given desk rectangle onto the (-1,-1 -- 1,1) square. */
	private static Matrix getmDESKtoUOGLpositiveScaleAndTranslateOnly( final Rectangle2D rDESK ) {
		// Example: rect x=100, y=50, w=400, h=200 maps (100,50) to (-1,-1), (300,150) to (0,0) and
		// (500,250) to (1,1). A zero width or height gives an infinite scale.
		final Matrix tr = JOGLHelper.get2hmTranslation(-rDESK.getX(), -rDESK.getY());
		final Matrix sc = JOGLHelper.get2hmScale(2.0 / rDESK.getWidth(), 2.0 / rDESK.getHeight());
		final Matrix tr2 = JOGLHelper.get2hmTranslation(-1.0, -1.0);
		return tr2.times(sc.times(tr));
	}

	/**
	 * Corners of the (-1,-1 -- 1,1) square as homogeneous 2D points, clockwise starting at the bottom left
	 * (with +y up).
	 */
	public static Matrix[] getmWOGLcornersClockwise() {
		final Matrix[] mWOGLcornersClockwise = new Matrix[4];
		// Order matters: the DESK corners in the config pair with these by index.
		mWOGLcornersClockwise[0] = JOGLHelper.getMFromD(new double[] { -1, -1, 1 });
		mWOGLcornersClockwise[1] = JOGLHelper.getMFromD(new double[] { -1, 1, 1 });
		mWOGLcornersClockwise[2] = JOGLHelper.getMFromD(new double[] { 1, 1, 1 });
		mWOGLcornersClockwise[3] = JOGLHelper.getMFromD(new double[] { 1, -1, 1 });
		return mWOGLcornersClockwise;
	}

	/**
	 * Computes the non-blacked area of each projector, its bounding box and its corners. Each non-blacked
	 * area must end up as a single polygon.
	 */
	public static void setNonBlackedAreas( final List<ProjectorTransforms> projectorTransformsInBlackingOrder, final BlendOptions bo ) {
		// Reset first so the assert below catches any projector the computation leaves unset.
		for( final ProjectorTransforms projectorTransforms : projectorTransformsInBlackingOrder ) {
			projectorTransforms.aDESKnonBlackedArea = null;
		}
		setaDESKnonBlackedAreas(projectorTransformsInBlackingOrder, bo);
		for( final ProjectorTransforms projectorTransforms : projectorTransformsInBlackingOrder ) {
			assert projectorTransforms.aDESKnonBlackedArea != null;
			projectorTransforms.rDESKdeskSpaceAlignedNonBlackedRect =
					projectorTransforms.aDESKnonBlackedArea.getBounds2D();
			final List<List<Matrix>> polys =
					JOGLHelper.get2hmPolysFromPolygonalArea(projectorTransforms.aDESKnonBlackedArea);
			// With assertions off, an empty area fails at get(0) instead.
			assert polys.size() > 0;
			if( polys.size() > 1 ) {
				throw new IllegalStateException("Non-blacked area consists of more than one polygon.");
			}
			projectorTransforms.mDESKcornersOfNonBlackedArea =
					JOGLHelper.getMatrixArrayFromMatrixList(polys.get(0));
		}
	}

	private static void setaDESKnonBlackedAreas( final List<ProjectorTransforms> projectorTransformsInBlackingOrder, final BlendOptions bo ) {

		// blackOut 0: each projector keeps its whole limit polygon, cut only by the mask. Overlaps
		// stay, and no clean-up or limb removal is done.
		if( bo.blackOut == 0 ) {
			for( final ProjectorTransforms projectorTransforms : projectorTransformsInBlackingOrder ) {
				projectorTransforms.aDESKnonBlackedArea =
						new Area(
								JOGLHelper
										.getGeneralPathFrom2hmPoly(
												projectorTransforms.mDESKcornersOfProjectorLimitClockwiseInWOGL));
				if( bo.aDESKvisibleAreaMaskOrNull != null ) {
					projectorTransforms.aDESKnonBlackedArea.intersect(bo.aDESKvisibleAreaMaskOrNull);
				}
			}
			return;
		}

		assert bo.blackOut == 2 ||
				bo.blackOut == 1;

		final LinkedList<Area> partsToSubtractByProjector = new LinkedList<>();
		final LinkedList<Area> nonBlackedByProjector = new LinkedList<>();
		for( final ProjectorTransforms projectorTransforms : projectorTransformsInBlackingOrder ) {
			final Area nonBlacked =
					new Area(
							projectorTransforms.gpDESKcornersOfProjectorLimitClockwiseInWOGL);
			if( bo.aDESKvisibleAreaMaskOrNull != null ) {
				nonBlacked.intersect(bo.aDESKvisibleAreaMaskOrNull);
			}
			nonBlackedByProjector.add(nonBlacked);
			final Area toSubtract;
			if( bo.blackOut == 2 ) {
				// shrink the area about its centre so that neighbouring projectors keep an overlap region
				final double centreX = nonBlacked.getBounds2D().getCenterX();
				final double centreY = nonBlacked.getBounds2D().getCenterY();
				final double w = nonBlacked.getBounds2D().getWidth();
				final double h = nonBlacked.getBounds2D().getHeight();
				// Example: w=400 gives scale (400-40)/400 = 0.9, so a 20-unit strip remains on
				// each side. The width and height must exceed 40 for a positive scale.
				final AffineTransform extentToSubtr = AffineTransform.getTranslateInstance(centreX, centreY);
				extentToSubtr
						.concatenate(
								AffineTransform.getScaleInstance(
										(w - 2 * widthOfOverlapRegions) / w,
										(h - 2 * widthOfOverlapRegions) / h));
				extentToSubtr.concatenate(AffineTransform.getTranslateInstance(-centreX, -centreY));
				toSubtract = nonBlacked.createTransformedArea(extentToSubtr);

			} else {

				// A copy, so projector i subtracts its full area from later ones even after
				// earlier projectors were cut out of nonBlacked below.
				toSubtract = JOGLHelper.getCopyOfArea(nonBlacked);
			}
			partsToSubtractByProjector.add(toSubtract);
		}
		// List order sets priority: earlier projectors keep their area, later ones lose whatever
		// earlier ones cover. With blackOut 2 they keep the 20-unit overlap strip.
		for( int i = 0; i < nonBlackedByProjector.size(); i++ ) {
			final Area iSubtract = partsToSubtractByProjector.get(i);
			for( int j = i + 1; j < nonBlackedByProjector.size(); j++ ) {
				final Area jNonBlacked = nonBlackedByProjector.get(j);
				jNonBlacked.subtract(iSubtract);
			}
		}
		for( int i = 0; i < nonBlackedByProjector.size(); i++ ) {

			// clean up some areas

			Area cleaned = nonBlackedByProjector.get(i);
			cleaned = JOGLHelper.cleanUpPolygonalArea(cleaned);
			// remove limbs narrower than the overlap regions
			final List<Matrix> l = JOGLHelper.get2hmPolysFromPolygonalArea(cleaned).get(0);
			JOGLHelper.removeLimbsWidthLessThanD(l, widthOfOverlapRegions + 1);
			cleaned = new Area(JOGLHelper.getGeneralPathFrom2hmPoly(l));
			projectorTransformsInBlackingOrder.get(i).aDESKnonBlackedArea = cleaned;
		}
	}

	/**
	 * Paints the blend image for this projector. If doInColorChannelsForDebugNotAlphaChannel is true, the
	 * weights are painted as greyscale for debugging instead of into the alpha channel.
	 */
	public void paintBlendImage( final BlendOptions bo,
			final Graphics2D g,
			final List<Projector> projectorsInBlackingOrder,
			final boolean doInColorChannelsForDebugNotAlphaChannel ) {

		if( !bo.blend ) {

			// Src is needed so that painting transparent black replaces the opaque fill rather
			// than leaving it unchanged.
			g.setComposite(AlphaComposite.Src);
			g.setColor(new Color(0, 0, 0, 255));
			g.fillRect(0, 0, fbWidth, fbHeight);
			g.setColor(new Color(0, 0, 0, 0));
			// Requires setNonBlackedAreas to have run, else aDESKnonBlackedArea is null.
			final List<List<Matrix>> mDESKpolys = JOGLHelper.get2hmPolysFromPolygonalArea(aDESKnonBlackedArea);
			for( final List<Matrix> mDESKpoly : mDESKpolys ) {
				g.fill(
						JOGLHelper.getGeneralPathFrom2hmPoly(
								JOGLHelper.applyMatrixToSetOfMatrices(
										mDESKtoFBT, mDESKpoly)));
			}
			g.setComposite(AlphaComposite.SrcOver);
			return;
		}

		logger.info("Creating blend mask...");
		g.setComposite(AlphaComposite.Src);
		// With one projector the mask is fully transparent, so neither blending nor blacking is
		// applied.
		if( projectorsInBlackingOrder.size() == 1 ) {
			g.setColor(new Color(0, 0, 0, 0));
			g.fillRect(0, 0, fbWidth, fbHeight);
		}else {

			// Iterate by FBT pixel
			for( int y = 0; y < fbHeight; y++ ) {
				for( int x = 0; x < fbWidth; x++ ) {

					// Samples the pixel centre. The work is per pixel and per projector, e.g.
					// 1024x768 gives 786,432 samples.
					Matrix mFBTp = JOGLHelper.getMFromD(x + 0.5, y + 0.5, 1);
					Matrix mDESKp = mFBTtoDESK.times(mFBTp);
					double DESKpx = mDESKp.get(0, 0) / mDESKp.get(2, 0);
					double DESKpy = mDESKp.get(1, 0) / mDESKp.get(2, 0);

					double top = paintBlendImageNewAlg_alpha(DESKpx, DESKpy, this);
					double bot = 0.0;

					if( top != 0.0 ) {
						for( Projector p : projectorsInBlackingOrder ) {
							// The list must include this projector, so bot >= top and bot is
							// non-zero wherever top is.
							bot += paintBlendImageNewAlg_alpha(DESKpx, DESKpy, p.transforms);
						}
					}

					assert top == 0.0 || bot != 0.0;

					double topdivbot = top == 0 ? 0 : top / bot;
					// The "alpha" is the proportion of the weight contributed by this projector, of the weights
					// of all projectors that paint onto a pixel.
					double alpha =
							doInColorChannelsForDebugNotAlphaChannel ? topdivbot : paintBlendImageNewAlg_adjustAlpha(topdivbot);
					// Example: top 5, bot 20 gives a ratio of 0.25, adjusted to 0.574, so the mask
					// alpha is 108. Pixels outside this projector's area get 255, opaque black.
					int zeroToTwoFiveFive = (int) (255 * (1 - alpha));
					if( doInColorChannelsForDebugNotAlphaChannel ) {
						g.setColor(new Color(255 - zeroToTwoFiveFive, 255 - zeroToTwoFiveFive, 255 - zeroToTwoFiveFive, 255));
					}else {
						g.setColor(new Color(0, 0, 0, zeroToTwoFiveFive));
					}
					g.drawLine(x, y, x, y);
				}
			}
		}
		logger.info("Done creating blend mask.");

	}

	/**
	 * Adjusts a blend weight in [0,1] with a power curve.
	 */
	public static double paintBlendImageNewAlg_adjustAlpha( final double a ) {
		// Lifts middle weights, e.g. 0.5 becomes 0.758, while keeping 0 and 1 fixed.
		return Math.pow(a, 0.4);
	}

	/**
	 * Distance of the point from the edge of the non-blacked area of t, or 0 if the point lies outside it.
	 */
	public static double paintBlendImageNewAlg_alpha( final double DESKpx, final double DESKpy, final ProjectorTransforms t ) {
		// Desk units. Requires setNonBlackedAreas to have run for t.
		return
				t.aDESKnonBlackedArea.contains(
						DESKpx, DESKpy) ? JOGLHelper.getDistOfPointFromPoly(
								DESKpx, DESKpy, t.mDESKcornersOfNonBlackedArea) : 0.0;
	}

}
