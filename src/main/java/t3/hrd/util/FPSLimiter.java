/*
 * Makes successive oneFrame calls return at least targetMsBetweenFrames apart by sleeping out the
 * rest of each frame; the first call never sleeps, because lastFrameEnd starts at -1.
 */
package t3.hrd.util;

/**
 * Paces a loop: each call to oneFrame sleeps out what is left of the frame's time.
 */
public class FPSLimiter {

  private final long targetMsBetweenFrames;
  private long lastFrameEnd = -1;

  public FPSLimiter(long targetMsBetweenFrames) {
    this.targetMsBetweenFrames = targetMsBetweenFrames;
  }

  public void oneFrame() throws InterruptedException {
    final long now = System.currentTimeMillis();
    if (lastFrameEnd >= 0) {
      // With a 40 ms target and 15 ms since the last return, this sleeps 25 ms; after 40 ms or
      // more it does not sleep.
      final long left = targetMsBetweenFrames - (now - lastFrameEnd);
      if (left > 0) {
        Thread.sleep(left);
      }
    }
    lastFrameEnd = System.currentTimeMillis();
  }
}
