/*
 * Counts every byte that reaches the caller through read or skip and feeds the count to an
 * FPSTimer, which reports a per-second rate; the data itself is never changed.
 */
package t3.remotehrd.client;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import t3.hrd.util.FPSTimer;

/**
 * Passes the bytes through and logs the rate at which they arrive.
 */
class BandwidthMeasuringInputStream extends FilterInputStream {
    private final FPSTimer bytesTimer = new FPSTimer("NWK INCOMING BYTES per sec = ", "", 1e10, 0.3, 2000L, 8000L);

    BandwidthMeasuringInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        // The end of stream, -1, is not counted.
        if (b >= 0) {
            bytesTimer.events(1);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        // Counts the bytes actually read, not len; 0 and -1 add nothing.
        if (n > 0) {
            bytesTimer.events(n);
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = in.skip(n);
        if (skipped > 0) {
            // Skipped bytes still arrived over the network, so they count too.
            bytesTimer.events(skipped);
        }
        return skipped;
    }
}
