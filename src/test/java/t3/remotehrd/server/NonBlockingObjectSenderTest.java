package t3.remotehrd.server;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import t3.hrd.state.JOGLHelper;
import t3.remotehrd.protocol.*;

public class NonBlockingObjectSenderTest {

	static BufferedImage image(int w, int h, boolean flat) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, flat ? 0xff336699 : 0xff000000 | (x / 7 + y * 3) * 0x10101);
		return img;
	}

	static int[] pixels(BufferedImage img) {
		return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
	}

	static int size(Serializable o) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		new ObjectOutputStream(b).writeObject(o);
		return b.size();
	}

	@Test(timeout = 20000)
	public void sendsInOrderBlockingAndNonBlockingAndMessagesSurviveTheStream() throws Exception {
		BufferedImage img = image(50, 40, false);
		for (boolean nonblocking : new boolean[] { false, true }) {
			PipedInputStream in = new PipedInputStream(1 << 20);
			final List<Throwable> thrown = new ArrayList<Throwable>();
			NonBlockingObjectSender sender = new NonBlockingObjectSender(nonblocking,
					new ObjectOutputStream(new PipedOutputStream(in)), new NonBlockingObjectSender.OnThrowable() {
						public void hasThrown(Throwable t) { thrown.add(t); }
					});
			OpUpdateTileContents rle = new OpUpdateTileContents(1, new java.awt.Rectangle(3, 4, 50, 40), img, 1);
			rle.compressIfRequired();
			sender.sendAndFlushIfBTNonBlocking(rle);
			sender.sendAndFlushIfBTNonBlocking(new OpUpdateTileContents(2, new java.awt.Rectangle(0, 0, 50, 40), img, 0));
			sender.sendAndFlushIfBTNonBlocking(new OpCreateLink(3, 0, java.awt.Color.RED, JOGLHelper.get2hmScale(2, 3),
					JOGLHelper.get2hmTranslation(4, 5)));
			for (int i = 0; i < 10; i++) {
				sender.sendAndFlushIfBTNonBlocking(new OpSetTileAff(i, i, 0, 1, 1, 0));
			}
			sender.sendAndFlushIfBTNonBlocking(new BurstTerminator());

			ObjectInputStream ois = new ObjectInputStream(in);
			OpUpdateTileContents r1 = (OpUpdateTileContents) ois.readObject();
			assertEquals(new java.awt.Rectangle(3, 4, 50, 40), r1.r);
			assertArrayEquals(pixels(img), pixels(r1.reconstructBufferedImage()));
			assertArrayEquals(pixels(img), pixels(((OpUpdateTileContents) ois.readObject()).reconstructBufferedImage()));
			OpCreateLink l = (OpCreateLink) ois.readObject();
			assertEquals(3, l.ma.get(1, 1), 0);
			assertEquals(4, l.mb.get(0, 2), 0);
			for (int i = 0; i < 10; i++) {
				assertEquals(i, ((OpSetTileAff) ois.readObject()).elId);
			}
			assertTrue(ois.readObject() instanceof BurstTerminator);
			assertTrue(thrown.isEmpty());
		}

		OpUpdateTileContents flat = new OpUpdateTileContents(1, new java.awt.Rectangle(0, 0, 100, 100), image(100, 100, true), 1);
		int before = size(flat);
		flat.compressIfRequired();
		assertTrue(size(flat) * 50 < before);
		assertArrayEquals(pixels(image(100, 100, true)), pixels(flat.reconstructBufferedImage()));
	}
}
