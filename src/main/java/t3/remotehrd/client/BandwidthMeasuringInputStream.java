package t3.remotehrd.client;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * SKELETON - to be filled in.
 */
class BandwidthMeasuringInputStream extends FilterInputStream {
	BandwidthMeasuringInputStream(InputStream in) {
		super(in);
	}
}
