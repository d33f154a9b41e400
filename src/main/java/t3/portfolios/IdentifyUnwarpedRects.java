/*
 * Finds text-like rectangles in a colour image. The main pipeline converts a subcrop to a signed
 * gray buffer, marks high-contrast pixels on the foreground side, dilates them horizontally and
 * traces each blob's outline into a bounding rectangle. It then drops nested rectangles and merges
 * the rest into lines. Four byte buffers are allocated once per instance and reused by every run,
 * so the havingDoneItNow getters only show what the latest run left there. A second pipeline uses
 * a morphological closing and unchecked tracing. The static test methods warp sample images with
 * 3x3 homogeneous matrices and write PNG results.
 */
package t3.portfolios;

import Jama.Matrix;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import t3.hrd.state.JOGLHelper;

/**
 * Finds rectangles around glyphs (words) and lines of text in an image.
 */
class IdentifyUnwarpedRects {
	
	/**
	 * Builds ten 3x3 homogeneous transforms (uniform scales, small rotations and scale-rotation
	 * products), runs testIt2 for every sample image with each of them, then runs testIt once per
	 * image. Paths are relative, so they resolve against the working directory.
	 */
	public static void main(String[] args) {
		Matrix mScalept96 = JOGLHelper.get2hmScale(0.96, 0.96);			
		Matrix mScalept975 = JOGLHelper.get2hmScale(0.975, 0.975);
		Matrix mScale1pt01 = JOGLHelper.get2hmScale(1.01, 1.01);
		Matrix mScale1pt005 = JOGLHelper.get2hmScale(1.005, 1.005);
		Matrix mScale1pt05 = JOGLHelper.get2hmScale(1.05, 1.05);
		Matrix mScale1pt1 = JOGLHelper.get2hmScale(1.1, 1.1);
		// Degrees are turned into radians as deg / 180 * pi; for example, 0.521 degrees gives
		// about 0.00909 radians.
		Matrix mRotate0pt521Deg = JOGLHelper.get2hmRotation(0.521/180.0 * Math.PI);			
        Matrix mRotate1pt041Deg = JOGLHelper.get2hmRotation(1.041/180.0 * Math.PI);
        // The product is applied to column points, so the rotation acts first and the scale
        // second.
        Matrix mScale1pt013Rotate0pt75Deg = JOGLHelper.get2hmScale(1.013, 1.013).times(JOGLHelper.get2hmRotation(0.75/180.0 * Math.PI));	
        Matrix mScale1pt100Rotate1pt00Deg = JOGLHelper.get2hmScale(1.1, 1.1).times(JOGLHelper.get2hmRotation(1.00/180.0 * Math.PI));	
		testIt2("identifyunwarpedrects/source-4.png", "identifyunwarpedrects/4-s0pt960", mScalept96);
		testIt2("identifyunwarpedrects/source-4.png", "identifyunwarpedrects/4-s0pt975", mScalept975);
		testIt2("identifyunwarpedrects/source-4.png", "identifyunwarpedrects/4-s1pt010", mScale1pt01);
		testIt2("identifyunwarpedrects/source-4.png", "identifyunwarpedrects/4-s1pt005", mScale1pt005);
		testIt2("identifyunwarpedrects/source-4.png", "identifyunwarpedrects/4-s1pt050", mScale1pt05);
		testIt2("identifyunwarpedrects/source-4.png", "identifyunwarpedrects/4-s1pt100", mScale1pt1);
		testIt2("identifyunwarpedrects/source-4.png", "identifyunwarpedrects/4-r0pt521Deg", mRotate0pt521Deg);
		testIt2("identifyunwarpedrects/source-4.png", "identifyunwarpedrects/4-r1pt041Deg", mRotate1pt041Deg);
		testIt2("identifyunwarpedrects/source-4.png", "identifyunwarpedrects/4-s1pt013-r0pt750Deg", mScale1pt013Rotate0pt75Deg);
		testIt2("identifyunwarpedrects/source-4.png", "identifyunwarpedrects/4-s1pt100-r1pt000Deg", mScale1pt100Rotate1pt00Deg);
		testIt2("identifyunwarpedrects/source-5.png", "identifyunwarpedrects/5-s0pt960", mScalept96);
		testIt2("identifyunwarpedrects/source-5.png", "identifyunwarpedrects/5-s0pt975", mScalept975);
		testIt2("identifyunwarpedrects/source-5.png", "identifyunwarpedrects/5-s1pt010", mScale1pt01);
		testIt2("identifyunwarpedrects/source-5.png", "identifyunwarpedrects/5-s1pt005", mScale1pt005);
		testIt2("identifyunwarpedrects/source-5.png", "identifyunwarpedrects/5-s1pt050", mScale1pt05);
		testIt2("identifyunwarpedrects/source-5.png", "identifyunwarpedrects/5-s1pt100", mScale1pt1);
		testIt2("identifyunwarpedrects/source-5.png", "identifyunwarpedrects/5-r0pt521Deg", mRotate0pt521Deg);
		testIt2("identifyunwarpedrects/source-5.png", "identifyunwarpedrects/5-r1pt041Deg", mRotate1pt041Deg);
		testIt2("identifyunwarpedrects/source-5.png", "identifyunwarpedrects/5-s1pt013-r0pt750Deg", mScale1pt013Rotate0pt75Deg);
		testIt2("identifyunwarpedrects/source-5.png", "identifyunwarpedrects/5-s1pt100-r1pt000Deg", mScale1pt100Rotate1pt00Deg);
		testIt2("identifyunwarpedrects/source-1.png", "identifyunwarpedrects/1-s0pt960", mScalept96);
		testIt2("identifyunwarpedrects/source-1.png", "identifyunwarpedrects/1-s0pt975", mScalept975);
		testIt2("identifyunwarpedrects/source-1.png", "identifyunwarpedrects/1-s1pt010", mScale1pt01);
		testIt2("identifyunwarpedrects/source-1.png", "identifyunwarpedrects/1-s1pt005", mScale1pt005);
		testIt2("identifyunwarpedrects/source-1.png", "identifyunwarpedrects/1-s1pt050", mScale1pt05);
		testIt2("identifyunwarpedrects/source-1.png", "identifyunwarpedrects/1-s1pt100", mScale1pt1);
		testIt2("identifyunwarpedrects/source-1.png", "identifyunwarpedrects/1-r0pt521Deg", mRotate0pt521Deg);
		testIt2("identifyunwarpedrects/source-1.png", "identifyunwarpedrects/1-r1pt041Deg", mRotate1pt041Deg);
		testIt2("identifyunwarpedrects/source-1.png", "identifyunwarpedrects/1-s1pt013-r0pt750Deg", mScale1pt013Rotate0pt75Deg);
		testIt2("identifyunwarpedrects/source-1.png", "identifyunwarpedrects/1-s1pt100-r1pt000Deg", mScale1pt100Rotate1pt00Deg);
		testIt2("identifyunwarpedrects/source-2.bmp", "identifyunwarpedrects/2-s0pt960", mScalept96);
		testIt2("identifyunwarpedrects/source-2.bmp", "identifyunwarpedrects/2-s0pt975", mScalept975);
		testIt2("identifyunwarpedrects/source-2.bmp", "identifyunwarpedrects/2-s1pt010", mScale1pt01);
		testIt2("identifyunwarpedrects/source-2.bmp", "identifyunwarpedrects/2-s1pt005", mScale1pt005);
		testIt2("identifyunwarpedrects/source-2.bmp", "identifyunwarpedrects/2-s1pt050", mScale1pt05);
		testIt2("identifyunwarpedrects/source-2.bmp", "identifyunwarpedrects/2-s1pt100", mScale1pt1);
		testIt2("identifyunwarpedrects/source-2.bmp", "identifyunwarpedrects/2-r0pt521Deg", mRotate0pt521Deg);
		testIt2("identifyunwarpedrects/source-2.bmp", "identifyunwarpedrects/2-r1pt041Deg", mRotate1pt041Deg);
		testIt2("identifyunwarpedrects/source-2.bmp", "identifyunwarpedrects/2-s1pt013-r0pt750Deg", mScale1pt013Rotate0pt75Deg);
		testIt2("identifyunwarpedrects/source-2.bmp", "identifyunwarpedrects/2-s1pt100-r1pt000Deg", mScale1pt100Rotate1pt00Deg);
		testIt2("identifyunwarpedrects/source-3.bmp", "identifyunwarpedrects/3-s0pt960", mScalept96);
		testIt2("identifyunwarpedrects/source-3.bmp", "identifyunwarpedrects/3-s0pt975", mScalept975);
		testIt2("identifyunwarpedrects/source-3.bmp", "identifyunwarpedrects/3-s1pt010", mScale1pt01);
		testIt2("identifyunwarpedrects/source-3.bmp", "identifyunwarpedrects/3-s1pt005", mScale1pt005);
		testIt2("identifyunwarpedrects/source-3.bmp", "identifyunwarpedrects/3-s1pt050", mScale1pt05);
		testIt2("identifyunwarpedrects/source-3.bmp", "identifyunwarpedrects/3-s1pt100", mScale1pt1);
		testIt2("identifyunwarpedrects/source-3.bmp", "identifyunwarpedrects/3-r0pt521Deg", mRotate0pt521Deg);
		testIt2("identifyunwarpedrects/source-3.bmp", "identifyunwarpedrects/3-r1pt041Deg", mRotate1pt041Deg);
		testIt2("identifyunwarpedrects/source-3.bmp", "identifyunwarpedrects/3-s1pt013-r0pt750Deg", mScale1pt013Rotate0pt75Deg);
		testIt2("identifyunwarpedrects/source-3.bmp", "identifyunwarpedrects/3-s1pt100-r1pt000Deg", mScale1pt100Rotate1pt00Deg);
		testIt("identifyunwarpedrects/source-1.png", "identifyunwarpedrects/1");
		testIt("identifyunwarpedrects/source-2.bmp", "identifyunwarpedrects/2");
		testIt("identifyunwarpedrects/source-3.bmp", "identifyunwarpedrects/3");
		testIt("identifyunwarpedrects/source-4.png", "identifyunwarpedrects/4");
		testIt("identifyunwarpedrects/source-5.png", "identifyunwarpedrects/5");
		
	}
	
	/**
	 * Runs the main pipeline ten times on one instance, with timing logged on each run, then
	 * writes the gray, contrast and morphed debug images and the word and line overlays. It then
	 * runs the closing-based pipeline and writes its outputs with a -hereld suffix. The buffer
	 * size of 1,000,000 bytes caps images at one million pixels; only the assertion in the
	 * detection methods checks this, and only when assertions are enabled.
	 */
	public static void testIt(String s, String pre) {
		try {
			IdentifyUnwarpedRects i = new IdentifyUnwarpedRects(1000000);
			BufferedImage si = ImageIO.read(new File(s));
			int w = si.getWidth();
			int h = si.getHeight();
			// Copying into TYPE_INT_ARGB means the grayscale step gets one of the three layouts it
			// accepts, whatever the file decodes to; any other type makes it throw.
			BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			bi.createGraphics().drawImage(si, 0, 0, null, null);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) { }
			ArrayList<UnwarpedRect> lWords = new ArrayList<UnwarpedRect>();
			ArrayList<UnwarpedRect> lLines = new ArrayList<UnwarpedRect>();
			for (int j = 0; j < 10; j++) {
				// The detection method only appends, so both lists must be emptied before each
				// repeat, or the results would pile up.
				lWords.clear();
				lLines.clear();
				i.doItFromBufferedImageSourceUsingOurBuffers(
						lWords, lLines, bi, 0, 0, w, h, RECOMMENDED_WIDTH_MIN,
						RECOMMENDED_WIDTH_MAX, RECOMMENDED_HEIGHT_MIN,
						RECOMMENDED_HEIGHT_MAX, RECOMMENDED_CONTRAST_THRESH,
						true, true);
			}
			
			
			// These getters read the shared buffers, so they must run before the next detection
			// call overwrites them; the morphed copy is only filled because the preserve flag is
			// true.
			ImageIO.write(i.havingDoneItNowGetGrayImage(w, h), "png", new File(pre + "-g.png"));
			ImageIO.write(i.havingDoneItNowGetContrastImage(w, h), "png", new File(pre + "-c.png"));
			ImageIO.write(i.havingDoneItNowGetMorphedContrastImageCopy(w, h), "png", new File(pre + "-m.png"));
			
			// The rectangles are in subcrop coordinates, which equal image coordinates here
			// because the subcrop starts at (0,0) and spans the whole image.
			drawRectsInto(lWords, bi.createGraphics());
			ImageIO.write(bi, "png", new File(pre + "-rw.png"));
			// Redrawing the source erases the word overlay, so the line image shows only line
			// rectangles.
			bi.createGraphics().drawImage(si, 0, 0, null, null);
			drawRectsInto(lLines, bi.createGraphics());
			ImageIO.write(bi, "png", new File(pre + "-rl.png"));
			// Restoring the plain source again matters because the next pipeline reads bi; without
			// this, the red line outlines would be detected as high-contrast marks.
			bi.createGraphics().drawImage(si, 0, 0, null, null);
			
			
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) { }
			
			
			// Uses the same instance, so its buffers replace those of the main pipeline before the
			// -hereld debug images are written.
			List<UnwarpedRect> l = i.doItHereldFromBufferedImageSourceUsingOurBuffers(bi, 0, 0, w, h, RECOMMENDED_CONTRAST_THRESH, true, true);
			
			ImageIO.write(i.havingDoneItNowGetGrayImage(w, h), "png", new File(pre + "-hereld-g.png"));
			ImageIO.write(i.havingDoneItNowGetContrastImage(w, h), "png", new File(pre + "-hereld-c.png"));
			ImageIO.write(i.havingDoneItNowGetMorphedContrastImageCopy(w, h), "png", new File(pre + "-hereld-m.png"));

			drawRectsInto(l, bi.createGraphics());
			ImageIO.write(bi, "png", new File(pre + "-hereld-r.png"));
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Detects words, lines and closing-pipeline rectangles in the unwarped image, then warps the
	 * whole image bilinearly by m2h. It then builds three outputs from the warped image. For lines
	 * and for words, each rectangle's warped area is first painted with its background colour, and
	 * the unwarped source block is then pasted at its warped centre. The closing-pipeline
	 * rectangles are pasted without blanking.
	 */
	public static void testIt2(String s, String pre, Matrix m2h) {
		System.out.println("TestIt2: " + s + " " + pre);
		try {
			IdentifyUnwarpedRects i = new IdentifyUnwarpedRects(1000000);
			BufferedImage si = ImageIO.read(new File(s));
			int w = si.getWidth();
			int h = si.getHeight();
			BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			bi.createGraphics().drawImage(si, 0, 0, null, null);
			
			ArrayList<UnwarpedRect> lWords = new ArrayList<UnwarpedRect>();
			ArrayList<UnwarpedRect> lLines = new ArrayList<UnwarpedRect>();
			i.doItFromBufferedImageSourceUsingOurBuffers(
					lWords, lLines, bi, 0, 0, w, h, RECOMMENDED_WIDTH_MIN,
					RECOMMENDED_WIDTH_MAX, RECOMMENDED_HEIGHT_MIN,
					RECOMMENDED_HEIGHT_MAX, RECOMMENDED_CONTRAST_THRESH,
					true, true);
			
			// lWords and lLines already hold their own rectangle objects, so this second run,
			// which overwrites the shared buffers, leaves those results intact.
			List<UnwarpedRect> lhereld = i.doItHereldFromBufferedImageSourceUsingOurBuffers(bi, 0, 0, w, h, RECOMMENDED_CONTRAST_THRESH, false, false);

			BufferedImage biwb = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			warpBilinear(biwb, bi, m2h);
			ImageIO.write(biwb, "png", new File(pre + "-wbilin.png"));

			BufferedImage biwl = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			BufferedImage biww = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			BufferedImage biwh = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			// Each of the three variants starts as a copy of the same warped image, so their
			// outputs differ only in which rectangles are treated.
			biwl.createGraphics().drawImage(biwb, 0, 0, null, null);
			biww.createGraphics().drawImage(biwb, 0, 0, null, null);
			biwh.createGraphics().drawImage(biwb, 0, 0, null, null);
			
			
			// Blanking must come before pasting; otherwise the fill would cover the pasted pixels.
			drawBlankPolys(biwl, bi, m2h, lLines);
			drawBlankPolys(biww, bi, m2h, lWords);

			cutAndPaste(biwl, bi, m2h, lLines, false);
			cutAndPaste(biww, bi, m2h, lWords, false);
			cutAndPaste(biwh, bi, m2h, lhereld, false);
			
			
			ImageIO.write(biwl, "png", new File(pre + "-wl.png"));
			ImageIO.write(biww, "png", new File(pre + "-ww.png"));
			ImageIO.write(biwh, "png", new File(pre + "-wh.png"));
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
	}

	/**
	 * Paints, in dest, the warped outline of each unfiltered rectangle with the colour of its
	 * background sample in src. This hides the warped text before cutAndPaste lays down the
	 * unwarped copy.
	 */
	public static void drawBlankPolys(BufferedImage dest, BufferedImage src, Matrix m2hSourceToDest, List<UnwarpedRect> l) {
		// AffineTransform takes m00, m10, m01, m11, m02, m12, so only the top two rows of the
		// matrix are used and any projective third row is ignored.
		AffineTransform transform = new AffineTransform(
				m2hSourceToDest.get(0, 0), m2hSourceToDest.get(1, 0),
				m2hSourceToDest.get(0, 1), m2hSourceToDest.get(1, 1),
				m2hSourceToDest.get(0, 2), m2hSourceToDest.get(1, 2));
		Graphics2D g = dest.createGraphics();
		for (UnwarpedRect ur: l) {
			if (!ur.filteredOut) {
				g.setColor(new Color(src.getRGB(ur.bgx, ur.bgy)));
				// The rectangle is grown by one pixel on each side before transforming, so the
				// fill also covers a one-pixel margin around it.
				g.fill(transform.createTransformedShape(new Rectangle(ur.r.x - 1, ur.r.y - 1, ur.r.width + 2, ur.r.height + 2)));
			}
		}
		
	}

	
	/**
	 * Only the rectangle's centre is mapped through the matrix; the block of source pixels itself
	 * is copied unscaled and unrotated, centred at that mapped point. For example,
	 * r=(100,50,40x10) has centre (120,55); a 1.1 scale maps it to (132,60.5), so
	 * destX=round(132-20)=112 and destY=round(55.5)=56.
	 */
	public static void cutAndPaste(BufferedImage dest, BufferedImage src, Matrix m2hSourceToDest, List<UnwarpedRect> l, boolean highlight) {
		for (UnwarpedRect ur: l) {
			if (!ur.filteredOut) {
				Rectangle r = ur.r;
				// getMFromD builds the homogeneous column (x, y, 1), and the division by row 2
				// turns the product back into image coordinates.
				Matrix m2hDestCentre = m2hSourceToDest.times(JOGLHelper.getMFromD(r.getCenterX(), r.getCenterY(), 1.0));
				double destCentreX = m2hDestCentre.get(0, 0) / m2hDestCentre.get(2, 0);
				double destCentreY = m2hDestCentre.get(1, 0) / m2hDestCentre.get(2, 0);
				int destX = (int)Math.round(destCentreX - r.getWidth() / 2.0);
				int destY = (int)Math.round(destCentreY - r.getHeight() / 2.0);
				// Destination and source corners span the same width and height, so drawImage
				// copies the pixels without any scaling.
				dest.createGraphics().drawImage(src, destX, destY, destX + r.width, destY + r.height, r.x, r.y, r.x + r.width, r.y + r.height, null, null);
				if (highlight) {
					JOGLHelper.drawRectangleCorrectSize(dest.createGraphics(), new Rectangle(destX, destY, r.width, r.height));
				}
			}
			
		}
		
	}
	
	/**
	 * Inverse mapping: each dest pixel is mapped back into src and sampled bilinearly from its
	 * four neighbours. Every dest pixel gets a value, which avoids the holes a forward mapping
	 * leaves when scaling up. Pixels whose neighbours fail the range check become opaque black.
	 */
	public static void warpBilinear(BufferedImage dest, BufferedImage src, Matrix m2hSourceToDest) {
		
		// The matrix is inverted once and then reused for every pixel.
		Matrix m2hDestToSource = m2hSourceToDest.inverse();

		for (int destX = 0; destX < dest.getWidth(); destX++) {
			for (int destY = 0; destY < dest.getHeight(); destY++) {
				
				Matrix m2hSource = m2hDestToSource.times(JOGLHelper.getMFromD(destX, destY, 1.0));
				
				// The homogeneous divide; for an affine matrix, row 2 is 1 and this changes
				// nothing.
				double sourceX = m2hSource.get(0, 0) / m2hSource.get(2, 0);					
				double sourceY = m2hSource.get(1, 0) / m2hSource.get(2, 0);
				
				// The 1 - abs(source-xfloor) decays from 1.0 at xfloor to 0.0 at xceil

				int x1 = (int)Math.floor(sourceX);
				// Corner 1 is top-left (x1,y1), 2 top-right (x2,y1), 3 bottom-left (x1,y3) and 4
				// bottom-right (x2,y3).
				int x2 = (int)Math.ceil(sourceX);
				int x3 = x1;
				int x4 = x2;
				int y1 = (int)Math.floor(sourceY);
				int y2 = y1;
				int y3 = (int)Math.ceil(sourceY);
				int y4 = y3;
				// The range check uses dest's size; in testIt2, dest and src have the same size.
				if (x1 >= 0 && x2 < dest.getWidth() &&
					y1 >= 0 && y3 < dest.getHeight()) {

					double w1, w2, w3, w4;
					// When a coordinate is integral, floor equals ceil, so the general formula
					// would give the same pixel two weights of 1 and double it. These branches
					// give each distinct pixel one weight instead; for example, x=10 and y=5.25
					// give w1=0.75 and w3=0.25.
					if (sourceX == x1 && sourceX == x2 && sourceY == y1 && sourceY == y3) {
						w1 = 1.0;
						w2 = w3 = w4 = 0.0;
					} else if (sourceX == x1 && sourceX == x2) {
						w1 = 1.0 - Math.abs(sourceY - y1);
						w3 = 1.0 - Math.abs(sourceY - y3);
						w2 = w4 = 0;
					} else if (sourceY == y1 && sourceY == y3) {
						w1 = 1.0 - Math.abs(sourceX - x1);
						w2 = 1.0 - Math.abs(sourceX - x2);
						w3 = w4 = 0;
					} else {
						// Worked example for x=10.3, y=5.6: w1=0.7*0.4=0.28, w2=0.3*0.4=0.12,
						// w3=0.7*0.6=0.42 and w4=0.3*0.6=0.18, which sum to 1.
						w1 = (1.0 - Math.abs(sourceX - x1)) * (1.0 - Math.abs(sourceY - y1));
						w2 = (1.0 - Math.abs(sourceX - x2)) * (1.0 - Math.abs(sourceY - y2));
						w3 = (1.0 - Math.abs(sourceX - x3)) * (1.0 - Math.abs(sourceY - y3));
						w4 = (1.0 - Math.abs(sourceX - x4)) * (1.0 - Math.abs(sourceY - y4));
					}
					
					// Each channel is masked and shifted down to 0..255 and then weighted. The
					// weights sum to 1, so only rounding can push the result past 255, and the min
					// clamps that.
					int destr = (int)Math.round(
							w1 * ((src.getRGB(x1, y1) & 0xff0000) >>> 16) +
							w2 * ((src.getRGB(x2, y2) & 0xff0000) >>> 16) +
							w3 * ((src.getRGB(x3, y3) & 0xff0000) >>> 16) +
							w4 * ((src.getRGB(x4, y4) & 0xff0000) >>> 16));
					assert destr >= 0;
					destr = Math.min(255, destr);
					int destg = (int)Math.round(
							w1 * ((src.getRGB(x1, y1) & 0xff00) >>> 8) +
							w2 * ((src.getRGB(x2, y2) & 0xff00) >>> 8) +
							w3 * ((src.getRGB(x3, y3) & 0xff00) >>> 8) +
							w4 * ((src.getRGB(x4, y4) & 0xff00) >>> 8));
					assert destg >= 0;
					destg = Math.min(255, destg);
					int destb = (int)Math.round(
							w1 * ((src.getRGB(x1, y1) & 0x0ff) >>> 0) +
							w2 * ((src.getRGB(x2, y2) & 0x0ff) >>> 0) +
							w3 * ((src.getRGB(x3, y3) & 0x0ff) >>> 0) +
							w4 * ((src.getRGB(x4, y4) & 0x0ff) >>> 0));
					assert destb >= 0;
					destb = Math.min(255, destb);						
					// The source alpha is discarded, and every written pixel is opaque.
					int destrgb = 0xff000000 | (destr << 16) | (destg << 8) | (destb << 0);
					dest.setRGB(destX, destY, destrgb);
					
				} else {
					
					dest.setRGB(destX, destY, 0xff000000);
					
				}
				
			}
		}
		
	}
	
	/**
	 * A rectangle plus one background sample point (bgx,bgy) in the same coordinates.
	 * mergeRectangles and patchUpLeftAlignment compare the sample's gray value, and drawBlankPolys
	 * uses its colour. filteredOut is a soft delete: lists keep every entry and consumers skip
	 * flagged ones. r is mutable, and merging and widening change it in place.
	 */
	public static class UnwarpedRect {
		public final int bgx; 
		public final int bgy;
		public final Rectangle r;
		public boolean filteredOut;
		public UnwarpedRect(Rectangle r, int bgx, int bgy) {
			this.bgx = bgx; this.bgy = bgy; this.r = r; filteredOut = false;
		}
	}

	/**
	 * System logger.
	 */
	private static final Logger logger = Logger.getLogger("t3.hrd.portfolios");

	/**
	 * Contrast above which a pixel is regarded as part of a glyph:
	 * 60% of 255.
	 */
	public static final int RECOMMENDED_CONTRAST_THRESH;
	static {
		// Math.round(255 * 0.6) gives 153; the contrast measure must exceed this value for a pixel
		// to be marked.
		RECOMMENDED_CONTRAST_THRESH = (int) Math.round(255.0 * 60.0 / 100.0);
	}
	
	/**
	 * Recommended maximum rectangle width in pixels.
	 */
	public static final int RECOMMENDED_WIDTH_MAX = 140;
	
	/**
	 * Recommended minimum rectangle width in pixels.
	 */
	public static final int RECOMMENDED_WIDTH_MIN = 4;

	/**
	 * Recommended maximum rectangle height in pixels.
	 */
	public static final int RECOMMENDED_HEIGHT_MAX = 30;

	/**
	 * Recommended minimum rectangle height in pixels.
	 */
	public static final int RECOMMENDED_HEIGHT_MIN = 4;
	
	/*
	 * Work buffers, one byte per pixel.
	 */
	private final byte[] grayImageByteArray;
	/**
	 * Holds 0 or 127 for each pixel, with 127 marking high contrast.
	 */
	private final byte[] contrastImageByteArray;
	private final byte[] morphedContrastImageCopyByteArray;
	/**
	 * The edge tracer changes this buffer: it zeroes the border and sets outline pixels to -1.
	 * That is why a copy is taken before tracing when a debug image is wanted.
	 */
	private final byte[] morphedContrastImageByteArray;
	
	/**
	 * bufferSize must be at least subw*subh for every later run, since all four arrays are indexed
	 * as y*subw+x.
	 */
	public IdentifyUnwarpedRects(int bufferSize) {
		grayImageByteArray = new byte[bufferSize];
		contrastImageByteArray = new byte[bufferSize];
		morphedContrastImageCopyByteArray = new byte[bufferSize];
		morphedContrastImageByteArray = new byte[bufferSize];
	}
	
	/**
	 * Returns a gray image copy of the buffer from the last run.
	 * 
	 * Warning: Image buffers are byte-array.
	 * @param w
	 * @param h
	 * @return
	 */
	public BufferedImage havingDoneItNowGetGrayImage(int w, int h) {
		// The stride is w, so the image is only laid out correctly if the last run used subw equal
		// to w.
		return getCsgrayBIFromMyGrayByteArray(grayImageByteArray, w, h, w);
	}
	public BufferedImage havingDoneItNowGetContrastImage(int w, int h) {
		// After the +128 shift, marked pixels (127) show as white (255) and unmarked ones (0) as
		// mid-gray (128).
		return getCsgrayBIFromMyGrayByteArray(contrastImageByteArray, w, h, w);
	}
	public BufferedImage havingDoneItNowGetMorphedContrastImageCopy(int w, int h) {
		// Outline pixels marked -1 by the tracer show as 127, a shade darker than mid-gray, and
		// marks still above zero show white.
		return getCsgrayBIFromMyGrayByteArray(morphedContrastImageCopyByteArray, w, h, w);
	}
		
	/**
	 * This is the main entry point to the identification.
	 * 
	 *  @param lWords a list reference that will be filled with found words.
	 *  @param lLines a list reference that will be filled with found lines.
	 *  @param colbi a colour buffered image, acceptable formats are TYPE_4BYTE_ABGR, TYPE_INT_ARGB and TYPE_3BYTE_BGR.
	 *  @param subx x coordinate of top-left of subcrop to work on
	 *  @param suby y coordinate of top-left of subcrop to work on
	 *  @param subw width of subcrop to work on
	 *  @param subh height of subcrop to work on
	 *  @param minw minimum width of the word rectangles returned
	 *  @param maxw maximum width of the word rectangles returned
	 *  @param minh minimum height of the word rectangles returned
	 *  @param maxh maximum height of the word rectangles returned
	 *  @param contrastThresh contrast above which this class will regard a pixel as belonging to a glyph
	 *  @param timing if true, will log the time taken to parse this area.
	 *  @param preserveMorphedContrastImageForDebugAfter if true, morphedContrastImage will be preserved and can be retrieved.
	 */
	public void doItFromBufferedImageSourceUsingOurBuffers(
			final ArrayList<UnwarpedRect> lWords,
			final ArrayList<UnwarpedRect> lLines,
			BufferedImage colbi,
			int subx, int suby, int subw, int subh,
			int minw, int maxw, int minh, int maxh,
			int contrastThresh,
			boolean timing,
			boolean preserveMorphedContrastImageForDebugAfter) {
		
		// The same one-column dilation amounts are later passed to the tracer as pinch values,
		// which trims the column the dilation added on each side of a blob.
		int dilateLookBehind = 1;
		int dilateLookAhead = 1;
		
		assert colbi.getWidth() * colbi.getHeight() <= grayImageByteArray.length;
		
		long startTime = System.currentTimeMillis();
		
		// From here on, all buffers use subcrop coordinates with a row stride of subw.
		myGSfromColouredBufferedImage(colbi, subx, suby, subw, subh, grayImageByteArray);
		
		long gstime = System.currentTimeMillis();
		
		contrastUnderlyingPxMustBeForeground(grayImageByteArray, contrastImageByteArray, subw, subh, subw, contrastThresh);
		
		long ctime = System.currentTimeMillis();
		
		horizDilateByN(dilateLookBehind, dilateLookAhead, contrastImageByteArray, morphedContrastImageByteArray, subw, subh, subw); 
		
		long dtime = System.currentTimeMillis();
		if (preserveMorphedContrastImageForDebugAfter) {
			// The copy has to happen before tracing, because the tracer overwrites the morphed
			// buffer.
			System.arraycopy(morphedContrastImageByteArray, 0, morphedContrastImageCopyByteArray, 0, subw * subh);
		}
		
		long edgestarttime = System.currentTimeMillis();
		
		// rectangles are in subcrop coordinates
		getEdgesWithColourAndSizeCheckPinchHoriz(morphedContrastImageByteArray, contrastImageByteArray, grayImageByteArray, subw, subh, subw, lWords, minw, maxw, minh, maxh, dilateLookBehind, dilateLookAhead);
		
		long edgeendtime = System.currentTimeMillis();
		
		// Filtering happens before the line copy; the copies are made from every word, flagged or
		// not.
		filterContainedRectangles(lWords);
		
		
		/* Lines start as copies of the words and are then merged. */
		for(UnwarpedRect ur: lWords) {
			// The clone is needed because merging grows rectangles in place with Rectangle.add,
			// which would otherwise change the word rectangles too. The constructor sets
			// filteredOut to false, so words flagged as contained become line candidates again.
			lLines.add(new UnwarpedRect((Rectangle)ur.r.clone(), ur.bgx, ur.bgy));
		}
		
		// The minimum height of 4 is passed as the horizontal blur; this lets pieces in shared
		// rows merge across gaps of up to 8 columns.
		mergeRectangles(lLines, RECOMMENDED_HEIGHT_MIN, grayImageByteArray, subw);
		
		// This runs after merging, because it groups the merged line widths by their left edge.
		patchUpLeftAlignment(lLines, grayImageByteArray, subw);
		
		long filterEdgetime = System.currentTimeMillis();
	
		if (timing) {
			// The per-million figure is 1000000*elapsed/(subw*subh) in integer arithmetic; for
			// example, 40 ms on 500x400 pixels gives 200. An empty subcrop makes this division
			// throw ArithmeticException.
			logger.info("Timing: "+ "PerMillionPx: "+ 1000000*(filterEdgetime-startTime)/(subw*subh) +" Total: "+ (filterEdgetime-startTime) + " Gs: " + (gstime-startTime) + " Con: " + (ctime-gstime) + " Dil: " + (dtime-ctime) + " Ed: " + (edgeendtime-edgestarttime) + " Fil: " + (filterEdgetime-edgeendtime));
		}
	}

	/**
	 * Converts a gray byte array (values -128 to 127) to a gray
	 * buffered image with the given vstride.
	 * 
	 * Warning: Image buffer is byte-array. 
	 */
	public static BufferedImage getCsgrayBIFromMyGrayByteArray(byte[] gray, int w, int h, int vstride) {
		// x = gray + 128;
		byte [] b = new byte[gray.length];
		// Covers the whole buffer length, not just w*h; for example, -128 becomes 0 and 127
		// becomes 255.
		for (int i = 0; i < gray.length; i++) {
			b[i] = intToByteUnsigned(gray[i] + 128);
		}
		// A single 8-bit gray band on an interleaved raster, with pixel stride 1 and band offset
		// 0, wrapping the new array b rather than the work buffer.
		return new BufferedImage(
				new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY),
						new int[] { 8 },
                        false,
                        false,
                        Transparency.OPAQUE,
                        DataBuffer.TYPE_BYTE),
				Raster.createInterleavedRaster(new DataBufferByte(b, b.length), w, h, vstride, 1, new int[] { 0 }, null),
				true,
				null);
	}
	
	/**
	 * Outlines in red each rectangle that has not been filtered out, in the coordinates the
	 * rectangle holds.
	 */
	public static void drawRectsInto(List<UnwarpedRect> l, Graphics2D g) {
		for (UnwarpedRect ur: l) {
			if (!ur.filteredOut) {
				g.setColor(Color.RED);
				JOGLHelper.drawRectangleCorrectSize(g, ur.r);
			}
		}		
	}
	
	/** 
	 * Convert the subcrop of a colour image to gray, as the mean of
	 * the three colour channels.
	 * 
	 * gs goes from -128 to 127
	 * 
	 * Warning: Image buffer is byte array.
	 */
	private static void myGSfromColouredBufferedImage(BufferedImage colbi, int subx, int suby, int subw, int subh, byte[] gs) {
		// These asserts guarantee that the raster data starts at index 0 and spans the whole
		// image. The per-format helpers rely on this when they compute offsets as y * rowStep + x
		// * pixelStep.
		assert colbi.getRaster().getSampleModelTranslateX() == 0;
		assert colbi.getRaster().getSampleModelTranslateY() == 0;
		assert colbi.getWidth() == colbi.getRaster().getWidth();
		assert colbi.getHeight() == colbi.getRaster().getHeight();
		byte[] col;
		int gsvstep = subw;
		// In ABGR byte order, byte 0 of each 4-byte pixel is alpha. The helper skips it, and the
		// channel order does not matter because all three are averaged.
		if (colbi.getType() == BufferedImage.TYPE_4BYTE_ABGR) {
			col = ((DataBufferByte)colbi.getRaster().getDataBuffer()).getData();
			int colhstep = 4;
			int colvstep = 4 * colbi.getWidth();
			myGsFromABGRByteArray(col, gs, colhstep, colvstep, gsvstep, subx, suby, subw, subh);
		} else if (colbi.getType() == BufferedImage.TYPE_INT_ARGB) {
			int[] colint = ((DataBufferInt)colbi.getRaster().getDataBuffer()).getData();
			int colvstep = colbi.getWidth();
			myGsFromARGBIntArray(colint, gs, colvstep, gsvstep, subx, suby, subw, subh);
		} else if (colbi.getType() == BufferedImage.TYPE_3BYTE_BGR) {			
			col = ((DataBufferByte)colbi.getRaster().getDataBuffer()).getData();
			int colhstep = 3;
			int colvstep = 3 * colbi.getWidth();
			myGsFromBGRByteArray(col, gs, colhstep, colvstep, gsvstep, subx, suby, subw, subh);
		} else {
			throw new RuntimeException("Bad image format");
		}
	}
	
	/**
	 * Both indices start one step before the first pixel and are incremented before use. Gray
	 * pixel (x,y) lands at (y-suby)*subw + (x-subx), so the output always starts at index 0
	 * regardless of the subcrop origin.
	 */
	private static void myGsFromBGRByteArray(byte[] col, byte[] gs, int colhstep, int colvstep, int gsvstep, int subx, int suby, int subw, int subh) {
		for (int y = suby; y < suby + subh; y++) {

			int indexInGS = (y - suby) * gsvstep - 1;
			int indexInCol = y * colvstep + (subx - 1) * colhstep;
			for (int x = subx; x < subx + subw; x++) {
				indexInCol += colhstep;

				indexInGS++;
				
				int c0 = byteToIntUnsigned(col[indexInCol + 0]);
				int c1 = byteToIntUnsigned(col[indexInCol + 1]);
				int c2 = byteToIntUnsigned(col[indexInCol + 2]);
				// The integer mean lies in 0..255 and is shifted to -128..127; for example,
				// channels (200,100,30) average to 110 and store -18.
				int frameGrey = (c0 + c1 + c2) / 3;
				gs[indexInGS] = (byte)(frameGrey - 128);
			}
		}		
	}
	
	/**
	 * Reads one packed int per pixel; the masks take blue, green and red and ignore alpha.
	 */
	private static void myGsFromARGBIntArray(int[] col, byte gs[], int colvstep, int gsvstep, int subx, int suby, int subw, int subh) {
		for (int y = suby; y < suby + subh; y++) {

			int indexInGS = (y - suby) * gsvstep - 1;
			int indexInCol = y * colvstep + (subx - 1) * 1;
			for (int x = subx; x < subx + subw; x++) {
				indexInCol += 1;

				indexInGS++;

				int v = col[indexInCol];
				int frameGrey =
						((v & 0x000000ff) +
						 ((v & 0x0000ff00) >>> 8) +
						 ((v & 0x00ff0000) >>> 16)) / 3;
				gs[indexInGS] = (byte)(frameGrey - 128);
			}
		}		
	}
	
	private static void myGsFromABGRByteArray(byte[] col, byte[] gs, int colhstep, int colvstep, int gsvstep, int subx, int suby, int subw, int subh) {
		for (int y = suby; y < suby + subh; y++) {

			int indexInGS = (y - suby) * gsvstep - 1;
			int indexInCol = y * colvstep + (subx - 1) * colhstep;
			for (int x = subx; x < subx + subw; x++) {
				indexInCol += colhstep;

				indexInGS++;
				
				// skip the alpha byte
				int c0 = byteToIntUnsigned(col[indexInCol + 1]);
				int c1 = byteToIntUnsigned(col[indexInCol + 2]);
				int c2 = byteToIntUnsigned(col[indexInCol + 3]);
				int frameGrey = (c0 + c1 + c2) / 3;
				gs[indexInGS] = (byte)(frameGrey - 128);
			}
		}		
	}
	
	private static int byteToIntUnsigned(byte b) {
		return b & 0xff;
	}

	private static byte intToByteUnsigned(int i) {
		return (byte)(i & 0xff);
	}

	/**
	 * Marks high-contrast pixels in a 3x3 neighbourhood, but only
	 * where the centre pixel is on the foreground side of the
	 * currently detected background (white or black). The background
	 * guess flips after three low-contrast foreground-side pixels in
	 * a row.
	 * 
	 * @param gs grayscale image array from -128 to +127.
	 */
	private static void contrastUnderlyingPxMustBeForeground(byte[] gs, byte[] contrast, int w, int h, int vstep, int contrastThresh) {
		// The background guess persists across rows and columns in scan order, because neither
		// state variable is reset per row.
		int bgDetectionState = 0;
		// Starting with a white background means pixels at or below the midpoint (ce <= 0, gray <=
		// 128) count as foreground at first.
		boolean bgDetectedAsWhiteNotBlack = true;

		
		// A sliding 3x3 window: per-column mins and maxes shift left each step, so only the new
		// right column is read. The outer rows and columns are never written and keep whatever the
		// buffer held before.
		for (int y = 1; y < h - 1; y++) {
			int index = y * vstep;
			int minl = 0, minm = 0, minr = 0, maxl = 0, maxm = 0, maxr = 0, ce = 0, cf = 0;
			for (int x = 1; x < w - 1; x++) {
				index++;
				if (x == 1) {

					int ca = gs[index - vstep - 1];					
					int cb = gs[index - vstep];
					int cd = gs[index - 1];
					ce = gs[index];
					int cg = gs[index + vstep - 1];
					int ch = gs[index + vstep];
					
					minl = Math.min(ca, Math.min(cd, cg));					
					maxl = Math.max(ca, Math.max(cd, cg));
					minm = Math.min(cb, Math.min(ce, ch));
					maxm = Math.max(cb, Math.max(ce, ch));
					
				} else {

					minl = minm;
					maxl = maxm;
					minm = minr;
					maxm = maxr;
					ce = cf;

				}

				int cc = gs[index - vstep + 1];
				cf = gs[index + 1];
				int ci = gs[index + vstep + 1];
				minr = Math.min(cc, Math.min(cf, ci));
				maxr = Math.max(cc, Math.max(cf, ci));
			
				// A pixel is foreground when it lies on the opposite side of the midpoint from the
				// background guess, which is what the XOR tests.
				boolean ceIsWhiteNotBlack = (ce > 0);

				boolean ceIsForeground =
					ceIsWhiteNotBlack ^ bgDetectedAsWhiteNotBlack;
				
				if (ceIsForeground) {
					
					// Values are shifted back to 0..255. Contrast is 255*(max-min)/(max+min); for
					// example, min 20 and max 200 give 208, above 153, while min 100 and max 200
					// give 85. The sum is zero only when all nine pixels are black, which avoids
					// division by zero.
					int iMin = 128 + Math.min(minl, Math.min(minm, minr));
					int iMax = 128 + Math.max(maxl, Math.max(maxm, maxr));				
					int contrastAtCe = iMax + iMin > 0 ?
							255 * (iMax - iMin) / (iMax + iMin) :
								0;
					boolean highContrastAtCe = contrastAtCe > contrastThresh;
					
					if (highContrastAtCe) {
						contrast[index] = 127;
						bgDetectionState = 0;
					} else {
						contrast[index] = 0;
						
						// low contrast on the foreground side: count towards flipping the background
						bgDetectionState++;
						
						// On a dark page with the guess still white, dark flat pixels count as
						// low-contrast foreground; the third in a row flips the guess to black,
						// and light text then counts as foreground.
						if (bgDetectionState == 3) {
							bgDetectedAsWhiteNotBlack = ceIsWhiteNotBlack;
							bgDetectionState = 0;
						}						
					}	
				} else {
					contrast[index] = 0;
					
					// background side: restart the count
					bgDetectionState = 0;
				}
			}
		}		
	}

	/**
	 * Uses the same 3x3 contrast measure but has no background test, so it marks high-contrast
	 * pixels on both sides of every edge, whether light-on-dark or dark-on-light.
	 */
	private static void contrastNoColourCheck(byte[] gs, byte[] contrast, int w, int h, int vstep, int contrastThresh) {	
		for (int y = 1; y < h - 1; y++) {
			int index = y * vstep;
			int minl = 0, minm = 0, minr = 0, maxl = 0, maxm = 0, maxr = 0;
			for (int x = 1; x < w - 1; x++) {
				index++;
				if (x == 1) {

					int ca = gs[index - vstep - 1];					
					int cb = gs[index - vstep];
					int cd = gs[index - 1];
					int ce = gs[index];
					int cg = gs[index + vstep - 1];
					int ch = gs[index + vstep];
					
					minl = Math.min(ca, Math.min(cd, cg));					
					maxl = Math.max(ca, Math.max(cd, cg));
					minm = Math.min(cb, Math.min(ce, ch));
					maxm = Math.max(cb, Math.max(ce, ch));
					
				} else {

					minl = minm;
					maxl = maxm;
					minm = minr;
					maxm = maxr;

				}

				int cc = gs[index - vstep + 1];
				int cf = gs[index + 1];
				int ci = gs[index + vstep + 1];
				minr = Math.min(cc, Math.min(cf, ci));
				maxr = Math.max(cc, Math.max(cf, ci));
			
				int iMin = 128 + Math.min(minl, Math.min(minm, minr));
				int iMax = 128 + Math.max(maxl, Math.max(maxm, maxr));
			
				int c = iMax + iMin > 0 ?
						255 * (iMax - iMin) / (iMax + iMin) :
							0;
				
				if (c > contrastThresh) {
					contrast[index] = 127;
				} else {
					contrast[index] = 0;
				}
			}
		}
	}

	/**
	 * Sets every pixel inside the rectangle to zero.
	 * 
	 * Warning: Image buffer is byte array. 
	 */
	private static void blackOutRect(byte[] closed, int w, int h, int vstep, Rectangle r) {
		// No bounds are checked; r must lie within the w x h image, and each row clears the
		// inclusive range from r.x to r.x+width-1.
		for (int y = r.y; y < r.y + r.height; y++) {
			int startInd = vstep * y + r.x;
			int lastInd = vstep * y + r.x + r.width - 1;
			for (int i = startInd; i <= lastInd; i++) closed[i] = 0;
		}
	}	

	/**
	 * Traces the outline of each blob in the morphed contrast image
	 * and adds its bounding box, pinched horizontally, to the list if
	 * it passes the size check and the background found inside it
	 * has one gray level.
	 * 
	 * Warning: Image buffers are byte array.
	 * 
	 * @param morphedContrast dilated contrast image; traced outlines are marked with -1
	 * @param l is list of rectangles returned.
	 */
	private static void getEdgesWithColourAndSizeCheckPinchHoriz(byte[] morphedContrast, byte[] contrast, byte[] gs, int w, int h, int vstep, List<UnwarpedRect> l, int minw, int maxw, int minh, int maxh, int pinchLeft, int pinchRight) {
		/*
		 * Clear the image border so the outline tracer never leaves
		 * the image.
		 */
		for (int ind = 0; ind < vstep; ind++)
			morphedContrast[ind] = 0;

		// Clears the first and last column of every row.
		for (int ind = 0; ind < h * vstep; ind += vstep) {
			morphedContrast[ind] = 0;
			morphedContrast[ind + w - 1] = 0;
		}

		for(int ind = (h - 1) * vstep; ind < h * vstep; ind++)
			morphedContrast[ind] = 0;

		// the eight neighbours, going round from the right
		int[] indexDeltas = new int[] { +1,
				-vstep + 1,
				-vstep,
				-vstep - 1,
				-1,
				+vstep - 1,
				+vstep,
				+vstep + 1 };


		// These x and y steps parallel indexDeltas, so xx and yy stay in step with the flat index
		// while tracing.
		int[] xDeltas = new int[] {    1,
				1,
				0,
				-1,
				-1,
				-1,
				0,
				1};
		
		int[] yDeltas = new int[] {
				0,
				-1,
				-1,
				-1,
				0,
				1,
				1,
				1 };

		// xyprev is the value read for the previous pixel before any tracing, so a trace starts at
		// a positive pixel with a zero to its left. A left-edge pixel already visited by a trace
		// reads -1 and starts no new trace.
		for (int y = 1; y < h - 1; y++) {

			int xyindex = y * vstep;
			int xyprev = 0;
			for (int x = 1; x < w - 1; x++) {

				xyindex++;

				byte xycur = morphedContrast[xyindex];

				// a left edge of a blob not yet traced
				if (xycur > 0 && xyprev == 0) {

					/* Find the first neighbour on the outline */
					int deltasIndex = 4;
					// Neighbours are tried counter-clockwise from SW (index 5) through to W (index
					// 4). If none is set, the pixel is isolated: it is not marked and stays a 1x1
					// box, which the pinch then makes too narrow to pass.
					int xxyyindex = xyindex;
					int xx = x, yy = y, minx = x, miny = y, maxx = x, maxy = y;
					boolean found = false;
					int newxxyyindex;
					do {

						deltasIndex += 1;
						deltasIndex &= 0x07;
						newxxyyindex = xxyyindex + indexDeltas[deltasIndex];
						if (morphedContrast[newxxyyindex] != 0) {
							found = true;
							break;
						}

					} while (deltasIndex != 4);

					if (found) {

						// The first move is recorded; the walk stops when it is back at the start
						// pixel and about to make that same move again. Stopping at the first
						// return would cut short outlines that pass through the start pixel more
						// than once.
						int secondxxyyIndex = newxxyyindex;
						boolean first = true;

						/* Walk round the outline until back at the start, tracking the bounds */
						deltasIndex = 4;
						// The loop ends only through the stop test, which relies on every outline
						// leading back to its start.
						while (true) {

							deltasIndex += 1;
							deltasIndex &= 0x07;
							newxxyyindex = xxyyindex + indexDeltas[deltasIndex];							
							if (morphedContrast[newxxyyindex] != 0) {

								// -1 is still nonzero, so marked outline pixels keep counting as
								// blob pixels when the tracer tests neighbours later.
								morphedContrast[xxyyindex] = -1;

								// The else-if is enough because min and max both start at the
								// start pixel, and a single step cannot move below the min and
								// above the max at once.
								if (xx < minx)
									minx = xx;
								else if (xx > maxx)
									maxx = xx;

								if (yy < miny)
									miny = yy;
								else if (yy > maxy)
									maxy = yy;

								if (first != true &&
										newxxyyindex == secondxxyyIndex &&
										xxyyindex == xyindex)
									break;
								else
									first = false;

								xx += xDeltas[deltasIndex];
								yy += yDeltas[deltasIndex];
								xxyyindex = newxxyyindex;

								// continue the search from the direction we came from
								deltasIndex += 4;
								deltasIndex &= 0x07;

								if (secondxxyyIndex == -1)
									secondxxyyIndex = xxyyindex;

							}
						}
					}

					// Removes the columns the dilation added; for example, an outline spanning
					// x=10..49 with a pinch of 1 on each side gives x=11..48, width 38.
					int rectMinX = minx + pinchLeft;
					int rectMinY = miny;
					int rectMaxX = maxx - pinchRight;
					int rectMaxY = maxy;
					int rectW = rectMaxX - rectMinX + 1;
					int rectH = rectMaxY - rectMinY + 1;
					// Both size limits are inclusive.
					if(rectW >= minw && rectW <= maxw &&
							rectH >= minh && rectH <= maxh) {
						// Look for no-contrast pixels from the top-left, the bottom-right and the centre
						int bgx1 = 0, bgy1 = 0, bgx2 = 0, bgy2 = 0, bgx3 = 0, bgy3 = 0;
						boolean found1 = false, found2 = false, found3 = false;
						
						for (bgy1 = rectMinY; bgy1 <= rectMaxY; bgy1++) {
							for (bgx1 = rectMinX; bgx1 <= rectMaxX; bgx1++) {
								if (contrast[bgy1 * vstep + bgx1] == 0) {
									found1 = true;
									break;
								}
							}
							if (found1) break;
						}
						for (bgy2 = rectMaxY; bgy2 >= rectMinY; bgy2--) {
							for (bgx2 = rectMaxX; bgx2 >= rectMinX; bgx2--) {
								if (contrast[bgy2 * vstep + bgx2] == 0) {
									found2 = true;
									break;
								}
							}
							if (found2) break;
						}
						// Each row of this search starts at the centre column, so it only looks at
						// the lower-right quarter of the rectangle.
						for (bgy3 = rectMinY + rectH / 2; bgy3 <= rectMaxY; bgy3++) {
							for (bgx3 = rectMinX + rectW / 2; bgx3 <= rectMaxX; bgx3++) {
								if (contrast[bgy3 * vstep + bgx3] == 0) {
									found3 = true;
									break;
								}
							}
							if (found3) break;
						}

						// all three must share one gray level
						if (found1 && found2 && found3 && gs[bgy1 * vstep + bgx1] == gs[bgy2 * vstep + bgx2] && gs[bgy3 * vstep + bgx3] == gs[bgy2 * vstep + bgx2]) l.add(new UnwarpedRect(new Rectangle(rectMinX, rectMinY, rectW, rectH), bgx1, bgy1));
					}
				}

				xyprev = xycur;
			}
		}		
	}
	
	/**
	 * Traces the outline of each blob in the morphed contrast image
	 * and adds its bounding box to the list, without size or colour
	 * checks.
	 * 
	 * Warning: Image buffers are byte array. 
	 */
	private static void getEdgesNoChecksNoPinch(byte[] morphedContrast, byte[] gs, int w, int h, int vstep, List<UnwarpedRect> l) {
		/*
		 * Clear the image border so the outline tracer never leaves
		 * the image.
		 */
		for (int ind = 0; ind < vstep; ind++)
			morphedContrast[ind] = 0;

		for (int ind = 0; ind < h * vstep; ind += vstep) {
			morphedContrast[ind] = 0;
			morphedContrast[ind + w - 1] = 0;
		}

		for(int ind = (h - 1) * vstep; ind < h * vstep; ind++)
			morphedContrast[ind] = 0;

		// the eight neighbours, going round from the right
		int[] indexDeltas = new int[] { +1,
				-vstep + 1,
				-vstep,
				-vstep - 1,
				-1,
				+vstep - 1,
				+vstep,
				+vstep + 1 };


		int[] xDeltas = new int[] {    1,
				1,
				0,
				-1,
				-1,
				-1,
				0,
				1};
		
		int[] yDeltas = new int[] {
				0,
				-1,
				-1,
				-1,
				0,
				1,
				1,
				1 };

		for (int y = 1; y < h - 1; y++) {

			int xyindex = y * vstep;
			int xyprev = 0;
			for (int x = 1; x < w - 1; x++) {

				xyindex++;

				byte xycur = morphedContrast[xyindex];

				// a left edge of a blob not yet traced
				if (xycur > 0 && xyprev == 0) {

					/* Find the first neighbour on the outline */
					int deltasIndex = 4;
					int xxyyindex = xyindex;
					int xx = x, yy = y, minx = x, miny = y, maxx = x, maxy = y;
					boolean found = false;
					int newxxyyindex;
					do {

						deltasIndex += 1;
						deltasIndex &= 0x07;
						newxxyyindex = xxyyindex + indexDeltas[deltasIndex];
						if (morphedContrast[newxxyyindex] != 0) {
							found = true;
							break;
						}

					} while (deltasIndex != 4);

					if (found) {

						int secondxxyyIndex = newxxyyindex;
						boolean first = true;

						/* Walk round the outline until back at the start, tracking the bounds */
						deltasIndex = 4;
						while (true) {

							deltasIndex += 1;
							deltasIndex &= 0x07;
							newxxyyindex = xxyyindex + indexDeltas[deltasIndex];							
							if (morphedContrast[newxxyyindex] != 0) {

								morphedContrast[xxyyindex] = -1;

								if (xx < minx)
									minx = xx;
								else if (xx > maxx)
									maxx = xx;

								if (yy < miny)
									miny = yy;
								else if (yy > maxy)
									maxy = yy;

								if (first != true &&
										newxxyyindex == secondxxyyIndex &&
										xxyyindex == xyindex)
									break;
								else
									first = false;

								xx += xDeltas[deltasIndex];
								yy += yDeltas[deltasIndex];
								xxyyindex = newxxyyindex;

								// continue the search from the direction we came from
								deltasIndex += 4;
								deltasIndex &= 0x07;

								if (secondxxyyIndex == -1)
									secondxxyyIndex = xxyyindex;

							}
						}
					}

					int rectMinX = minx;
					int rectMinY = miny;
					int rectMaxX = maxx;
					int rectMaxY = maxy;
					int rectW = rectMaxX - rectMinX + 1;
					int rectH = rectMaxY - rectMinY + 1;
					// The background point is fixed at (0,0), so any use of its colour reads the
					// image's top-left pixel.
					l.add(new UnwarpedRect(new Rectangle(rectMinX, rectMinY, rectW, rectH), 0, 0));
				}

				xyprev = xycur;
			}
		}		
	}
	
	/** 
	 * Merges each rectangle into the first later one that it
	 * intersects (blurred horizontally) and that has the same
	 * background gray; the merged-away rectangle is filtered out.
	 */
	private static void mergeRectangles(ArrayList<UnwarpedRect> l,
			int blurH, byte[] gs, int vstep) {

		// A single forward pass: each unfiltered rectangle folds into the first later match, and
		// that match carries the union forward. A chain of touching pieces therefore ends in its
		// last member. A rectangle that grows is not compared again with entries before it.
		ListIterator<UnwarpedRect> i = l.listIterator();
		while (i.hasNext()) {
			UnwarpedRect iu = i.next();
			if (!iu.filteredOut) {
				boolean changed = false;
				Rectangle ir = iu.r;
				// Matching needs the exact same gray byte at both background points.
				byte iCol = gs[iu.bgy * vstep + iu.bgx];
				// Starts just after i, so a rectangle is never compared with itself or with
				// earlier entries.
				ListIterator<UnwarpedRect> j = l.listIterator(i.nextIndex());
				while (!changed && j.hasNext()) {
					UnwarpedRect ju = j.next();
					if (!ju.filteredOut && rectsIntersectBlurH(ir, ju.r, blurH) &&
							iCol == gs[ju.bgy * vstep + ju.bgx]) {
						assert ju != iu;
						ju.r.add(ir);
						iu.filteredOut = true;
						changed = true;
					}
				}
			}
		}		
	}
	/**
	 * Widens r by blurH on each side and s by blurH+1, keeps the heights, and then tests overlap.
	 * Horizontally, two pieces in shared rows count as touching when the gap between them is at
	 * most 2*blurH; with blurH 4, a gap of 8 merges and a gap of 9 does not. Vertically, they must
	 * share at least one row.
	 */
	private static boolean rectsIntersectBlurH(Rectangle r, Rectangle s, int blurH) {
		int sw = s.width + 2 * blurH + 2;
		int sh = s.height;
		int rw = r.width + 2 * blurH;
		int rh = r.height;
		/* Empty rectangles never intersect. */
		if (rw <= 0 || rh <= 0 || sw <= 0 || sh <= 0)
			return false;
		int sx, sy, rx, ry;
		sx = s.x - blurH - 1;
		sy = s.y;
		rx = r.x - blurH;
		ry = r.y;
		// From here on, rw, rh, sw and sh hold the exclusive right and bottom edges. The >= checks
		// against the left and top edges mirror java.awt.Rectangle.intersects, and edges that only
		// touch count as separate.
		rw += rx;
		rh += ry;
		sw += sx;
		sh += sy;

		/*
		 * (0,0)    +--------->    +x
		 *          |
		 *          |
		 *          V
		 *         +y
		 */
		if ((rw >= rx && rw <= sx) ||
				(rh >= ry && rh <= sy) ||
				(sw >= sx && sw <= rx) ||
				(sh >= sy && sh <= ry))
			return false;
		return true;
	}

	/*
	 * Marks as filtered out every rectangle that is contained in
	 * another rectangle of the list.
	 */
	private static void filterContainedRectangles(ArrayList<UnwarpedRect> l) {
		// Compares every pair, which is quadratic in the list size. The reference test stops an
		// entry from being compared with itself. Rectangle.contains is true for equal bounds, so
		// two distinct entries with identical bounds both get flagged, and flagged entries still
		// act as containers.
		ListIterator<UnwarpedRect> i = l.listIterator();
		i: while (i.hasNext()) {
			UnwarpedRect iu = i.next();
			Rectangle ir = iu.r;
			ListIterator<UnwarpedRect> j = l.listIterator();
			
			while (j.hasNext()) {
				Rectangle jr = j.next().r;
				if (jr.contains(ir) && jr != ir) {
					iu.filteredOut = true;
					continue i;
				}
			}
		}
	}

	/**
	 * Width aggregates for one left edge: count, sum, maximum and sum of squares.
	 */
	private static class FourIntTuple {
		int count;
		int sumWidth, maxWidth, sumSqWidth;
	}
	
	/*
	 * For lines sharing a left edge (at least three of them, with
	 * fairly uniform widths), widens the shorter ones to the widest
	 * where the samples to the right are background.
	 */
	private static void patchUpLeftAlignment(ArrayList<UnwarpedRect> l, byte[] gs, int vstep) {
		
		// Groups unfiltered rectangles by exact left x. Groups of three or more with varied,
		// fairly uniform widths widen their shorter members toward the widest. Example: widths
		// 100, 96 and 90 at left 20 give mean 95, variance 9105-9025=80 and sd 8. Since 24<95 and
		// 100<111, the width-90 rectangle is tested for widening to 100.
		HashMap<Integer, FourIntTuple> widthStatsByLeft = new HashMap<Integer, FourIntTuple>();
		int pixelErrorB = 1; // tolerance on the left edge
		for(UnwarpedRect ur: l) {
			if(!ur.filteredOut) {
				int left = ur.r.x;
				int width = ur.r.width;
				FourIntTuple widthStats = widthStatsByLeft.get(left);
				if (widthStats != null) {
					widthStats.count++;
					widthStats.sumWidth += width;
					widthStats.maxWidth = Math.max(width, widthStats.maxWidth);
					widthStats.sumSqWidth += width * width;
				} else {
					widthStats = new FourIntTuple();
					widthStats.count = 1;
					widthStats.sumWidth = width;
					widthStats.maxWidth = width;
					widthStats.sumSqWidth = width * width;
					widthStatsByLeft.put(left, widthStats);
				}
			}
		}
		for(Map.Entry<Integer, FourIntTuple> entry: widthStatsByLeft.entrySet()) {
			FourIntTuple widthStats = entry.getValue();
			// Integer division truncates the mean and variance, so the test is only approximate.
			if (widthStats.count >= 3) {
				int left = entry.getKey();
				int meanW = widthStats.sumWidth / widthStats.count;
				int varW = widthStats.sumSqWidth / widthStats.count - (meanW * meanW);
				int sdW = (int)Math.sqrt(varW);
				if(varW != 0 && 
						sdW * 3 < meanW && 
						widthStats.maxWidth < meanW + 2 * sdW) {
					for(UnwarpedRect ur: l) {
						if(!ur.filteredOut) {
							// This tolerance lets rectangles whose left edge is within one pixel
							// of the group's left also be widened; newWidth is measured from each
							// rectangle's own x.
							if (ur.r.x >= left - pixelErrorB &&
									ur.r.x <= left + pixelErrorB) {
								if (ur.r.x + ur.r.width < left + widthStats.maxWidth) {
									int newWidth = left + widthStats.maxWidth - ur.r.x;
									byte bg = gs[ur.bgy * vstep + ur.bgx];
									int sampleXstart = ur.r.x + ur.r.width;
									// Four samples are spread evenly across the gap at mid-height.
									// In the example, step=(100-90)/5=2, so samples fall at x=112,
									// 114, 116 and 118, and all must equal the background gray
									// exactly. A gap under 5 gives step 0, so all four samples hit
									// the pixel just right of the rectangle.
									int sampleStep = (newWidth - ur.r.width) / 5;
									int sampleY = ur.r.y + ur.r.height / 2;
									if (gs[sampleY * vstep + sampleXstart + 1 * sampleStep] == bg &&
											gs[sampleY * vstep + sampleXstart + 2 * sampleStep] == bg &&
											gs[sampleY * vstep + sampleXstart + 3 * sampleStep] == bg &&
											gs[sampleY * vstep + sampleXstart + 4 * sampleStep] == bg) {
									ur.r.width = newWidth;
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * 3x3 dilation or erosion.
	 * 
	 * Warning: Image buffer is byte array.
	 * @param src
	 * @param dest
	 * @param w
	 * @param h
	 * @param vstep
	 * @param dilateNotErode
	 */
	private static void dilateOrErode(byte[] src, byte[] dest, int w, int h, int vstep, boolean dilateNotErode) {	
		// A 3x3 window held in nine variables, shifted left each column so only the new right
		// column is read. Dilation writes 127 if any cell is positive; erosion writes 127 only if
		// all nine are nonzero. The outer rows and columns of dest are never written.
		for (int y = 1; y < h - 1; y++) {
			int index = y * vstep;
			int ca = 0, cb = 0, cc = 0, cd = 0, ce = 0, cf = 0, cg = 0, ch = 0, ci = 0;
			for (int x = 1; x < w - 1; x++) {
				index++;
				if (x == 1) {
					ca = src[index - vstep - 1];
					cb = src[index - vstep];
					cd = src[index - 1];
					ce = src[index];
					cg = src[index + vstep - 1];
					ch = src[index + vstep];
				} else {
					ca = cb;
					cb = cc;
					cd = ce;
					ce = cf;
					cg = ch;
					ch = ci;		
				}
				cc = src[index - vstep + 1];
				cf = src[index + 1];
				ci = src[index + vstep + 1];

				if (dilateNotErode) {
					if (ca <= 0 && cb <= 0 && cc <= 0 &&
							cd <= 0 && ce <= 0 && cf <= 0 &&
							cg <= 0 && ch <= 0 && ci <= 0) {
						dest[index] = 0;					
					} else {
						dest[index] = 127;
					}				
				} else {
					if (ca != 0 && cb != 0 && cc != 0 &&
						cd != 0 && ce != 0 && cf != 0 &&
						cg != 0 && ch != 0 && ci != 0) {
						dest[index] = 127;
					} else {
						dest[index] = 0;
					}				
				}
			}
		}		
	}

	/**
	 * Horizontal dilation with lookBehind=1 and lookAhead=1.
	 * @param src
	 * @param dest
	 * @param w
	 * @param h
	 * @param vstep
	 */
	private static void horizDilate(byte[] src, byte[] dest, int w, int h, int vstep) {
		// A 1x3 horizontal dilation: a pixel becomes 127 if it or either neighbour is positive.
		// Marks at x=10 and x=13 spread to 9-11 and 12-14, which closes a two-column gap, while
		// marks at 10 and 14 stay apart at column 12. The outer rows and columns are not written.
		for (int y = 1; y < h - 1; y++) {
			int index = y * vstep;
			boolean cdgz = false, cegz = false, cfgz = false;
			for (int x = 1; x < w - 1; x++) {
				index++;
				if (x == 1) {
					cdgz = src[index - 1] > 0;					
					cegz = src[index] > 0;				
				} else {
					cdgz = cegz;
					cegz = cfgz;
				}
				cfgz = src[index + 1] > 0;

				if (cdgz == false && cegz == false && cfgz == false) {
					dest[index] = 0;					
				} else {					
					dest[index] = 127;
				}				
			}
		}		
	}

	/**
	 * The general case keeps a ring buffer of the most recent lookBehind+1+lookAhead reads, each
	 * taken lookAhead columns ahead. A pixel is marked while any read in the ring is positive, so
	 * a single mark spreads over a run as long as the ring; with 3 and 3, that is seven columns.
	 */
	private static void horizDilateByN(int lookBehind, int lookAhead, byte src[], byte[] dest, int w, int h, int vstep) {
		if (lookBehind == 1 && lookAhead == 1) {
			// do more performant horizDilate
			horizDilate(src, dest, w, h, vstep);
			return;
		}
		int bufSize = lookBehind + 1 + lookAhead;
		boolean[] buf = new boolean[bufSize];
		int currentBufInd = 0;
		for (int y = 0; y < h; y++) {		
			int index = y * vstep;
			boolean lastRead = false;
			for (int i = 0; i < bufSize; i++)
				buf[i] = false;
			for (int x = 0; x < w - lookAhead; x++) {
				index++;
				currentBufInd++;
				if (currentBufInd >= bufSize)
					currentBufInd -= bufSize;
				boolean thisRead =  src[index + lookAhead] > 0;
				buf[currentBufInd] = thisRead;				
				if (thisRead == false && lastRead == false && or(buf) == false) {
					dest[index] = 0;					
				} else {					
					dest[index] = 127;
				}				
				lastRead = thisRead;
			}
		}		
	}
	/**
	 * Scans the whole ring for every pixel, so the cost per pixel grows with the dilation width.
	 */
	private static boolean or(boolean[] buf) {
		int n = buf.length;
		for (int i = 0; i < n; i++) {
			if (buf[i])
				return true;
		}
		return false;			
	}
	
	/**
	 * Identify possible letters from the contrast transformed gray image,
	 * with a horizontal dilation of one pixel each way.
	 * 
	 * Warning: Image buffers are byte array.
	 */
	public List<UnwarpedRect> doItFromBufferedImageSourceUsingOurBuffersDilate1( 
			BufferedImage colbi,
			int subx, int suby, int subw, int subh,
			int minw, int maxw, int minh, int maxh,
			int contrastThresh,
			boolean timing,
			boolean preserveMorphedContrastImageForDebugAfter) {
		
		int dilateLookBehind = 1;
		int dilateLookAhead = 1;
		
		assert colbi.getWidth() * colbi.getHeight() <= grayImageByteArray.length;
		// Returns a fresh list of word rectangles; unlike the main entry point, it builds no line
		// list and does no merging or alignment patching.
		ArrayList<UnwarpedRect> l = new ArrayList<UnwarpedRect>(100);
		
		long startTime = System.currentTimeMillis();
		
		myGSfromColouredBufferedImage(colbi, subx, suby, subw, subh, grayImageByteArray);
		
		long gstime = System.currentTimeMillis();
		
		contrastUnderlyingPxMustBeForeground(grayImageByteArray, contrastImageByteArray, subw, subh, subw, contrastThresh);
		
		long ctime = System.currentTimeMillis();
		
		horizDilateByN(dilateLookBehind, dilateLookAhead, contrastImageByteArray, morphedContrastImageByteArray, subw, subh, subw); 
		
		long dtime = System.currentTimeMillis();
		if (preserveMorphedContrastImageForDebugAfter) {
			System.arraycopy(morphedContrastImageByteArray, 0, morphedContrastImageCopyByteArray, 0, subw * subh);
		}
		
		long edgestarttime = System.currentTimeMillis();
		
		// rectangles are in subcrop coordinates
		getEdgesWithColourAndSizeCheckPinchHoriz(morphedContrastImageByteArray, contrastImageByteArray, grayImageByteArray, subw, subh, subw, l, minw, maxw, minh, maxh, dilateLookBehind, dilateLookAhead);
		
		long edgeendtime = System.currentTimeMillis();
		
		filterContainedRectangles(l);
		
		long filterEdgetime = System.currentTimeMillis();
	
		if (timing) {
			logger.info("Timing: "+ "PerMillionPx: "+ 1000000*(filterEdgetime-startTime)/(subw*subh) +" Total: "+ (filterEdgetime-startTime) + " Gs: " + (gstime-startTime) + " Con: " + (ctime-gstime) + " Dil: " + (dtime-ctime) + " Ed: " + (edgeendtime-edgestarttime) + " Fil: " + (filterEdgetime-edgeendtime));
		}
		
		return l;
	}
	/**
	 * Identify possible letters from the contrast transformed gray image,
	 * with a horizontal dilation of three pixels each way.
	 * 
	 * Warning: Image buffers are byte array.
	 */
	public List<UnwarpedRect> doItFromBufferedImageSourceUsingOurBuffersDil3(
			BufferedImage colbi,
			int subx, int suby, int subw, int subh,
			int minw, int maxw, int minh, int maxh,
			int contrastThresh,
			boolean timing,
			boolean preserveMorphedContrastImageForDebugAfter) {
		
		// Dilates three columns each way and passes the same values as the pinch, so blobs are
		// trimmed by three columns on each side before the size check.
		int dilateLookBehind = 3;
		int dilateLookAhead = 3;
		
		assert colbi.getWidth() * colbi.getHeight() <= grayImageByteArray.length;
		ArrayList<UnwarpedRect> l = new ArrayList<UnwarpedRect>(100);
		
		long startTime = System.currentTimeMillis();
		
		myGSfromColouredBufferedImage(colbi, subx, suby, subw, subh, grayImageByteArray);
		
		long gstime = System.currentTimeMillis();
		
		contrastUnderlyingPxMustBeForeground(grayImageByteArray, contrastImageByteArray, subw, subh, subw, contrastThresh);
		
		long ctime = System.currentTimeMillis();
		
		horizDilateByN(dilateLookBehind, dilateLookAhead, contrastImageByteArray, morphedContrastImageByteArray, subw, subh, subw); 
		
		long dtime = System.currentTimeMillis();
		if (preserveMorphedContrastImageForDebugAfter) {
			System.arraycopy(morphedContrastImageByteArray, 0, morphedContrastImageCopyByteArray, 0, subw * subh);
		}
		
		long edgestarttime = System.currentTimeMillis();
		
		// rectangles are in subcrop coordinates
		getEdgesWithColourAndSizeCheckPinchHoriz(morphedContrastImageByteArray, contrastImageByteArray, grayImageByteArray, subw, subh, subw, l, minw, maxw, minh, maxh, dilateLookBehind, dilateLookAhead);
		
		long edgeendtime = System.currentTimeMillis();
		
		filterContainedRectangles(l);
		
		long filterEdgetime = System.currentTimeMillis();
	
		if (timing) {
			logger.info("Timing: "+ "PerMillionPx: "+ 1000000*(filterEdgetime-startTime)/(subw*subh) +" Total: "+ (filterEdgetime-startTime) + " Gs: " + (gstime-startTime) + " Con: " + (ctime-gstime) + " Dil: " + (dtime-ctime) + " Ed: " + (edgeendtime-edgestarttime) + " Fil: " + (filterEdgetime-edgeendtime));
		}
		
		return l;		
	}
	
	/**
	 * Closing-based variant: contrast without the background test, a 3x3 dilation followed by a
	 * 3x3 erosion, and outline tracing with no size, background or pinch checks, then containment
	 * filtering. Its rectangles all carry the background point (0,0).
	 */
	public List<UnwarpedRect> doItHereldFromBufferedImageSourceUsingOurBuffers(
			BufferedImage colbi,
			int subx, int suby, int subw, int subh,
			int contrastThresh,
			boolean timing,
			boolean preserveMorphedContrastImageForDebugAfter) {
		
		assert colbi.getWidth() * colbi.getHeight() <= grayImageByteArray.length;
		ArrayList<UnwarpedRect> l = new ArrayList<UnwarpedRect>();
		// Allocated fresh on every call, so the border that dilateOrErode never writes stays zero
		// and the erosion sees zeros at the image edges.
		byte[] temp = new byte[subw * subh];
		
		myGSfromColouredBufferedImage(colbi, subx, suby, subw, subh, grayImageByteArray);
		
		contrastNoColourCheck(grayImageByteArray, contrastImageByteArray, subw, subh, subw, contrastThresh);
		
		// closing: dilate then erode
		dilateOrErode(contrastImageByteArray, temp, subw, subh, subw, true);
		// The erosion leaves the border of the morphed buffer untouched; the tracer zeroes it
		// anyway before tracing.
		dilateOrErode(temp, morphedContrastImageByteArray, subw, subh, subw, false);
		
		if (preserveMorphedContrastImageForDebugAfter) {
			System.arraycopy(morphedContrastImageByteArray, 0, morphedContrastImageCopyByteArray, 0, subw * subh);
		}
		
		// rectangles are in subcrop coordinates
		getEdgesNoChecksNoPinch(morphedContrastImageByteArray, grayImageByteArray, subw, subh, subw, l);
		
		// Only containment filtering is applied; overlapping rectangles that neither contains both
		// remain in the list.
		filterContainedRectangles(l);
		
		return l;
	}
	
}
