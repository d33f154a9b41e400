package t3.portfolios;

/**
 * SKELETON - to be filled in.
 */
public abstract class AnimatorThread extends Thread {

	public AnimatorThread(long targetMsBetweenFrames, PortfolioServer portfolioServer) {
	}

	public abstract void runOnEachLoop();
	public void runOnComplete() {}
	public final void reqToComplete() {}
}
