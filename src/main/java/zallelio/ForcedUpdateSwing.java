/*
 * Measures Swing repainting: a JPanel inside a SwingFramePortfolio draws the test tile at (x, y),
 * and a low-priority thread moves that point one step down the diagonal per frame and calls
 * repaint. finishPTest stops the thread and waits for it to end before hiding and destroying the
 * frame portfolio.
 */
package zallelio;

import java.awt.Graphics;

import javax.swing.JPanel;

import t3.hrd.util.FPSLimiter;
import t3.portfolios.swing.SwingFramePortfolio;

public class ForcedUpdateSwing extends AbstractPTest {

	SwingFramePortfolio p;
	SwingAnimatorThread pat;

	@Override
	public void setupPTest() throws Throwable {
		
		p = new SwingFramePortfolio (ps, ps.rootPortfolio, c, pto.tilew, pto.tileh, pto.tflags, pto.pflags);
		
		final MyComponent mycomp = new MyComponent();
		
		p.getFrame().add (mycomp);
		
		setPortSizePosnVisAndCHints (p);
		
		pat = new SwingAnimatorThread (getTargetMSBetweenFrames()) {
						
			int i = 0;

			@Override
			public void runOnEachLoop() {
				
				i++;
				// i runs 1 to tileh and then restarts at 0, so the marker sweeps down the diagonal
				// and jumps back.
				if (i > pto.tileh) i = 0;
				
				fpst.oneFrame();
				
				mycomp.setXandYandrepaint (i, i);
				
			}

			@Override
			public void runOnComplete() {
				
			}
		};

		pat.start();
		
	}

	@Override
	public void finishPTest() throws Throwable {
		pat.reqToComplete();
		// Busy-waits until run has returned, so no further repaint request reaches the panel once
		// the portfolio is destroyed.
		while (pat.isAlive()){Thread.yield();}
		p.setVisibleWhenParentVisible (false);
		p.destroyThisAndAllDescendants();
	}
	
	public class MyComponent extends JPanel {
		
		/**
		 * Written by the animator thread and read when Swing paints.
		 */
		int x = 0, y = 0;
		
		public void paintComponent (Graphics g) {
			paintTestTile (g, x, y);
		}
		
		public void setXandYandrepaint (int x, int y) {
			this.x = x;
			this.y = y;
			repaint();
		}
		
	}

	public abstract class SwingAnimatorThread extends Thread  {
		
		/**
		 * Volatile, so a request made from another thread is seen by the loop.
		 */
		private volatile boolean reqToComplete = false;
		
		public final void reqToComplete() { reqToComplete = true; }
		
		private final FPSLimiter fpsLimiter;
		private long startTime;
		
		public SwingAnimatorThread (long targetMsBetweenFrames) {
			
			fpsLimiter = new FPSLimiter (targetMsBetweenFrames);
			
		}
		
		public abstract void runOnEachLoop();
		public void runOnComplete() {}

		@Override
		public final void run() {
			try {
			
			setPriority(Thread.MIN_PRIORITY); // prefer other actions
			
			
			startTime = System.currentTimeMillis();
			
			while (! reqToComplete ) {
				
				runOnEachLoop();					
				
				// After a stop request the loop skips the frame wait and leaves at once, then runs
				// runOnComplete.
				if (! reqToComplete) {
					
					fpsLimiter.oneFrame();
					
					Thread.yield();
				}
				
			}
			
			runOnComplete();
			
			} catch (InterruptedException e) {
				// An InterruptedException ends the loop without runOnComplete and is passed to
				// ps.fatalError.
				ps.fatalError (e);
			}
		}

		/**
		 * Zero until run has started.
		 */
		public final long getStartTime() { return startTime; }

	}

}
