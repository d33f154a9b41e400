/*
 * Carries new pixels for a region of one tile. The constructor copies them out of an image as ARGB
 * ints, compressIfRequired may replace them by runs before sending, and reconstructBufferedImage
 * on the receiving side turns either form back into an image of r's size. The rleCompressed flag
 * travels with the pixels, so the receiver knows which form it got.
 */
package t3.remotehrd.protocol;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

/**
 * Mirrors Tile.opUpdateContents: the ARGB pixels of region r of a tile. Run-length encoded by
 * compressIfRequired when the compression hint asks for it.
 */
public class OpUpdateTileContents implements Serializable {
	static private final long serialVersionUID = 1L;

	public static final int COMPRESSION_HINT_NONE = 0;
	public static final int COMPRESSION_HINT_RLE = 1;

	public final int elId;
	public final Rectangle r;
	public final int compressionHint;
	/** ARGB pixels row by row, or (count, pixel) pairs when rleCompressed */
	private int[] pixels;
	private boolean rleCompressed;

	public OpUpdateTileContents(int elId, Rectangle r, BufferedImage image, int compressionHint) {
		this.elId = elId;
		this.r = r;
		this.compressionHint = compressionHint;
		// Copies an r.width by r.height block starting at the image's (0,0), not at (r.x, r.y), in
		// rows of r.width ints.
		this.pixels = image.getRGB(0, 0, r.width, r.height, null, 0, r.width);
		this.rleCompressed = false;
	}

	/**
	 * Run-length encodes the pixels if the compression hint asks for it and it has not been done.
	 * Synchronized, like writeObject, because the server hands one message to the senders of
	 * all its clients.
	 */
	public synchronized void compressIfRequired() {
		// Also returns early when already compressed, so a second call on a shared message never
		// encodes the runs twice.
		if (compressionHint != COMPRESSION_HINT_RLE || rleCompressed) {
			return;
		}
		int[] runs = new int[16];
		int n = 0;
		for (int i = 0; i < pixels.length;) {
			int j = i + 1;
			// Extends the run while pixels repeat: for A A A B the first pass ends with j = 3 and
			// stores (3, A), the next stores (1, B).
			while (j < pixels.length && pixels[j] == pixels[i]) {
				j++;
			}
			if (n + 2 > runs.length) {
				runs = Arrays.copyOf(runs, runs.length * 2);
			}
			runs[n++] = j - i;
			runs[n++] = pixels[i];
			i = j;
		}
		pixels = Arrays.copyOf(runs, n);
		rleCompressed = true;
	}

	private synchronized void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	public BufferedImage reconstructBufferedImage() {
		int[] argb = pixels;
		if (rleCompressed) {
			argb = new int[r.width * r.height];
			int p = 0;
			// Each pair fills pixels[i] copies of pixels[i + 1]; the counts add up to width times
			// height because the encoder covered every pixel.
			for (int i = 0; i < pixels.length; i += 2) {
				Arrays.fill(argb, p, p + pixels[i], pixels[i + 1]);
				p += pixels[i];
			}
		}
		BufferedImage image = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, r.width, r.height, argb, 0, r.width);
		return image;
	}

	@Override
	public String toString() {
		return super.toString() + " elId=" + elId + " r=" + r + " compressionHint=" + compressionHint;
	}
}
