/*
 * Counts events into periods of logPeriodMs. At the first event at or after a period's end, it
 * computes that period's rate, blends it into an exponential average and logs it. Because events
 * is synchronized, several threads may count into one timer.
 */
package t3.hrd.util;

import java.util.logging.Logger;

/**
 * Counts events (frames, bursts, bytes) and periodically logs their smoothed rate per second.
 */
public class FPSTimer {
  private static final Logger logger = Logger.getLogger("t3.hrd.util");

  private final String prefix;
  private final String suffix;
  /** rates above this are taken as noise and not reported */
  private final double maxRate;
  /** weight of the newest rate in the smoothed rate, 0..1 */
  private final double smoothing;
  private final long logPeriodMs;
  /** after this long without events, smoothing starts afresh */
  private final long idleResetMs;

  private long periodStart = -1;
  private long lastEvent;
  private long eventsInPeriod;
  private double smoothedRate = -1;

  public FPSTimer(String prefix, String suffix, double maxRate, double smoothing, long logPeriodMs, long idleResetMs) {
    this.prefix = prefix;
    this.suffix = suffix;
    this.maxRate = maxRate;
    this.smoothing = smoothing;
    this.logPeriodMs = logPeriodMs;
    this.idleResetMs = idleResetMs;
  }

  public void oneFrame() {
    events(1);
  }

  public synchronized void events(long n) {
    final long now = System.currentTimeMillis();
    // The first event, or a gap longer than idleResetMs, starts a new period and drops the
    // average, so idle time does not drag the rate down.
    if (periodStart < 0 || now - lastEvent > idleResetMs) {
      periodStart = now;
      eventsInPeriod = 0;
      smoothedRate = -1;
    }
    lastEvent = now;
    eventsInPeriod += n;
    if (now - periodStart >= logPeriodMs) {
      // For example, 50 events over 2000 ms give 25.0; with smoothing 0.2 and a previous 30, the
      // logged rate is 29.0.
      final double rate = eventsInPeriod * 1000.0 / (now - periodStart);
      // A period over maxRate is neither averaged nor logged, but a new period still starts below.
      if (rate <= maxRate) {
        smoothedRate = smoothedRate < 0 ? rate : smoothing * rate + (1 - smoothing) * smoothedRate;
        logger.info(prefix + Math.round(smoothedRate * 10) / 10.0 + suffix);
      }
      periodStart = now;
      eventsInPeriod = 0;
    }
  }
}
