/*
 * Drives an animation from its own thread while every state change runs on the server's state
 * thread. Each loop queues runOnEachLoop as a server action, waits for it to finish, then paces to
 * the target frame time. reqToComplete is volatile and is checked only between frames, so the
 * current frame finishes and runOnComplete then runs once.
 */
package t3.portfolios;

import java.util.concurrent.CountDownLatch;

import t3.hrd.util.FPSLimiter;

/**
 * Runs runOnEachLoop on the portfolio server's state thread once a frame until reqToComplete,
 * then runOnComplete there, and ends.
 */
public abstract class AnimatorThread extends Thread {

	private final PortfolioServer portfolioServer;
	private final FPSLimiter fpsLimiter;
	private volatile boolean reqToComplete = false;

	public AnimatorThread(long targetMsBetweenFrames, PortfolioServer portfolioServer) {
		this.portfolioServer = portfolioServer;
		this.fpsLimiter = new FPSLimiter(targetMsBetweenFrames);
	}

	public abstract void runOnEachLoop();
	public void runOnComplete() {}
	public final void reqToComplete() { reqToComplete = true; }

	@Override
	public final void run() {
		try {
			while (!reqToComplete) {
				runOnStateThreadAndWait(new Runnable() { public void run() { runOnEachLoop(); } });
				fpsLimiter.oneFrame();
			}
			runOnStateThreadAndWait(new Runnable() { public void run() { runOnComplete(); } });
		} catch (InterruptedException e) {
			portfolioServer.fatalError(e);
		}
	}

	private void runOnStateThreadAndWait(final Runnable r) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		portfolioServer.performActionAsynchronouslyByCurrentThread(new Runnable() {
			public void run() {
				try {
					r.run();
				} finally {
					done.countDown();
				}
			}
		});
		// Waiting here keeps at most one frame queued, so a busy state thread slows the animation
		// instead of building a backlog of frames.
		done.await();
	}
}
