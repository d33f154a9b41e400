/*
 * Checks NonBlockingObjectSender in four ways. Objects sent through it, blocking or not, arrive in
 * order on a piped stream. A stream that stalls holds the caller back without losing objects, and
 * one that fails is reported once. Compressing tile contents shrinks a flat image and rebuilds it
 * exactly.
 */
package t3.remotehrd.server;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import java.util.concurrent.*;

import org.junit.Test;

import t3.remotehrd.protocol.*;

public class NonBlockingObjectSenderTest {

	static BufferedImage image(boolean flat) {
		BufferedImage img = new BufferedImage(50, 40, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 40; y++)
			for (int x = 0; x < 50; x++)
				img.setRGB(x, y, flat ? 0xff336699 : 0xff000000 | (x / 7 + y * 3) * 0x10101);
		return img;
	}

	static int[] pixels(BufferedImage img) {
		return img.getRGB(0, 0, 50, 40, null, 0, 50);
	}

	static int size(Serializable o) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		new ObjectOutputStream(b).writeObject(o);
		return b.size();
	}

	@Test(timeout = 20000)
	public void sendsInOrderBlockingAndNonBlockingAndRunLengthEncodingRoundTrips() throws Exception {
		BufferedImage img = image(false);
		for (boolean nonblocking : new boolean[] { false, true }) {
			// The 1 MiB pipe must hold everything sent, because reading starts only after all the
			// sends have returned.
			PipedInputStream in = new PipedInputStream(1 << 20);
			final List<Throwable> thrown = new ArrayList<Throwable>();
			NonBlockingObjectSender sender = new NonBlockingObjectSender(nonblocking,
					new ObjectOutputStream(new PipedOutputStream(in)), new NonBlockingObjectSender.OnThrowable() {
						public void hasThrown(Throwable t) { thrown.add(t); }
					});
			OpUpdateTileContents rle = new OpUpdateTileContents(1, new Rectangle(3, 4, 50, 40), img, 1);
			// Compressing before the send checks that the compressed form survives serialization
			// and is rebuilt on the far side.
			rle.compressIfRequired();
			sender.sendAndFlushIfBTNonBlocking(rle);
			for (int i = 0; i < 10; i++) {
				sender.sendAndFlushIfBTNonBlocking(new OpSetTileAff(i, i, 0, 1, 1, 0));
			}
			sender.sendAndFlushIfBTNonBlocking(new BurstTerminator());

			ObjectInputStream ois = new ObjectInputStream(in);
			// reconstructBufferedImage must give back exactly the pixels that were sent.
			assertArrayEquals(pixels(img), pixels(((OpUpdateTileContents) ois.readObject()).reconstructBufferedImage()));
			for (int i = 0; i < 10; i++) {
				assertEquals(i, ((OpSetTileAff) ois.readObject()).elId);
			}
			assertTrue(ois.readObject() instanceof BurstTerminator);
			assertTrue(thrown.isEmpty());
		}

		// a stalled stream: the queue fills and the caller waits; a failing stream: one report and the sender stops
		final PipedInputStream in = new PipedInputStream(1 << 20);
		final CountDownLatch stalled = new CountDownLatch(1), failing = new CountDownLatch(1);
		final List<Throwable> thrown = new CopyOnWriteArrayList<Throwable>();
		// made stays false while the ObjectOutputStream constructor writes its stream header, so
		// only later writes wait on stalled.
		final boolean[] made = { false };
		NonBlockingObjectSender sender = new NonBlockingObjectSender(true, new ObjectOutputStream(new FilterOutputStream(new PipedOutputStream(in)) {
			public void write(int b) throws IOException {
				try {
					if (made[0]) stalled.await();
				} catch (InterruptedException e) {
					throw new InterruptedIOException();
				}
				if (failing.getCount() == 0) {
					throw new IOException("gone");
				}
				super.write(b);
			}
		}), new NonBlockingObjectSender.OnThrowable() {
			public void hasThrown(Throwable t) { thrown.add(t); }
		});
		made[0] = true;
		// The daemon timer lifts the stall after 500 ms without keeping the JVM alive.
		new Timer(true).schedule(new TimerTask() {
			public void run() { stalled.countDown(); }
		}, 500);
		// Reading starts only after this loop, so all 1100 objects must be absorbed before any are
		// read.
		for (int i = 0; i < 1100; i++) {
			sender.sendAndFlushIfBTNonBlocking(new OpSetTileAff(i, i, 0, 1, 1, 0));
		}
		sender.sendAndFlushIfBTNonBlocking(new BurstTerminator());
		ObjectInputStream ois = new ObjectInputStream(in);
		for (int i = 0; i < 1100; i++) {
			assertEquals(i, ((OpSetTileAff) ois.readObject()).elId);
		}
		assertTrue(ois.readObject() instanceof BurstTerminator);
		// From here on, every write throws IOException.
		failing.countDown();
		for (int i = 0; i < 3; i++) {
			sender.sendAndFlushIfBTNonBlocking(new BurstTerminator());
		}
		// Waits for the first report, then gives the sender 300 ms to report more. Three sends
		// after the failure must still give exactly one report.
		while (thrown.isEmpty()) {
			Thread.sleep(10);
		}
		Thread.sleep(300);
		assertEquals(1, thrown.size());

		OpUpdateTileContents flat = new OpUpdateTileContents(1, new Rectangle(0, 0, 50, 40), image(true), 1);
		int before = size(flat);
		flat.compressIfRequired();
		// A one-colour 50×40 image must shrink more than tenfold once compressed.
		assertTrue(size(flat) * 10 < before);
		assertArrayEquals(pixels(image(true)), pixels(flat.reconstructBufferedImage()));
	}
}
