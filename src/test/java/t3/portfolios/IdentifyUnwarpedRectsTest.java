/*
 * Draws two synthetic words of thin strokes and checks the word and line rectangles found by
 * IdentifyUnwarpedRects and by its doItHereld run. It then runs testIt2 on a rotated copy and
 * checks that the line is pasted upright into the written -wl image.
 */
package t3.portfolios;

import static org.junit.Assert.*;
import static t3.portfolios.IdentifyUnwarpedRects.*;

import Jama.Matrix;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import t3.hrd.state.JOGLHelper;

public class IdentifyUnwarpedRectsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void findsWordsAndLinesAndWritesWarpedImages() throws Exception {
		// two "words" of thin dark strokes on a light background, in one line
		BufferedImage bi = new BufferedImage(120, 40, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 120, 40);
		g.setColor(Color.BLACK);
		// Strokes every 2 px from x 10 to 60, skipping 30..34: the first word runs 10..28 (width
		// 19), the second 36..60 (width 25), and both are 13 high from y 12.
		for (int x = 10; x <= 60; x += 2) {
			if (x < 30 || x > 34) g.drawLine(x, 12, x, 24);
		}
		File src = new File(tmp.getRoot(), "source.png");
		ImageIO.write(bi, "png", src);
		ArrayList<UnwarpedRect> words = new ArrayList<UnwarpedRect>(), lines = new ArrayList<UnwarpedRect>();
		// The buffers are sized to the image's pixel count.
		new IdentifyUnwarpedRects(bi.getWidth() * bi.getHeight()).doItFromBufferedImageSourceUsingOurBuffers(words, lines, bi, 0, 0, 120, 40,
				RECOMMENDED_WIDTH_MIN, RECOMMENDED_WIDTH_MAX, RECOMMENDED_HEIGHT_MIN, RECOMMENDED_HEIGHT_MAX, RECOMMENDED_CONTRAST_THRESH, false, false);
		assertEquals("[java.awt.Rectangle[x=10,y=12,width=19,height=13], java.awt.Rectangle[x=36,y=12,width=25,height=13]]", rects(words));
		assertEquals("[java.awt.Rectangle[x=10,y=12,width=51,height=13]]", rects(lines));
		// the Hereld run's blobs take in the stroke's one-pixel contrast border on every side
		assertEquals("[java.awt.Rectangle[x=9,y=11,width=21,height=15], java.awt.Rectangle[x=35,y=11,width=27,height=15]]", rects(new IdentifyUnwarpedRects(bi.getWidth() * bi.getHeight()).doItHereldFromBufferedImageSourceUsingOurBuffers(bi, 0, 0, 120, 40,
				RECOMMENDED_CONTRAST_THRESH, false, false)));
		// the rotated image gets the line pasted upright, centred where its centre lands
		String pre = new File(tmp.getRoot(), "1").getPath();
		// A small rotation of 0.02 rad.
		Matrix m = JOGLHelper.get2hmRotation(0.02);
		testIt2(src.getPath(), pre, m);
		for (String s : new String[] { "-wbilin", "-ww", "-wh" }) assertTrue(new File(pre + s + ".png").isFile());
		BufferedImage wl = ImageIO.read(new File(pre + "-wl.png"));
		// The line's centre is (35.5,18.5); after rotation, subtracting half its 51x13 size gives
		// its top-left in the written image.
		Matrix c = m.times(JOGLHelper.getMFromD(35.5, 18.5, 1));
		int dx = (int) Math.round(c.get(0, 0) - 25.5), dy = (int) Math.round(c.get(1, 0) - 6.5);
		for (int x = 0; x < 51; x++) {
			for (int y = 0; y < 13; y++) assertEquals(bi.getRGB(10 + x, 12 + y), wl.getRGB(dx + x, dy + y));
		}
	}

	static String rects(List<UnwarpedRect> l) {
		List<Rectangle> r = new ArrayList<Rectangle>();
		// Rects marked filteredOut are left out of the comparison.
		for (UnwarpedRect u : l) if (!u.filteredOut) r.add(u.r);
		return r.toString();
	}
}
