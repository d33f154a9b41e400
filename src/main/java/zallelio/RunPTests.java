/*
 * Runs test sessions in sequence against a PortfolioServer listening on ports 2000 and 2001. main
 * waits 120 s for a client and then runs each PTestOptions through runPTest. Each run follows a
 * fixed schedule: setup, a 10 s setup pause, a 30 s measured window between the BEGINS and
 * FINISHED log messages, teardown and a 5 s pause. Log lines reach clients through server actions.
 */
package zallelio;

import java.net.ServerSocket;

import t3.portfolios.PortfolioServer;

/**
 * Main entry point.
 */
public class RunPTests {
	
	static PortfolioServer ps;

	public static void main (String[] args) throws Exception {
		
		ps = new PortfolioServer (
				new ServerSocket (2000),
				new ServerSocket (2001),
				false
		);

		try {
			
			System.out.println ("Attach the client. You have 80s...");
			sendInfo ("Waiting to start");
			
			Thread.sleep (120000);
	
			//
			// Manual variables:
			//
			
			final double targetframerate = 60;

			
			int ts1 = 100, ts2 = 500, ts3 = 700, ts4 = 1000;
			int spanning = 4;
			int ntiles = 1;
			
			double dsize = 400;
			
			// The four runs differ only in tile size: 100, 500, 700 and 1000.
			runPTest (new PTestOptions (ForcedUpdate.class          , ts1, dsize, targetframerate, ntiles, true,  spanning, 2, 0));
			runPTest (new PTestOptions (ForcedUpdate.class          , ts2, dsize, targetframerate, ntiles, true,  spanning, 2, 0));
			runPTest (new PTestOptions (ForcedUpdate.class          , ts3, dsize, targetframerate, ntiles, true,  spanning, 2, 0));
			runPTest (new PTestOptions (ForcedUpdate.class          , ts4, dsize, targetframerate, ntiles, true,  spanning, 2, 0));
			
			sendInfo ("Finished all tests. Close the client.");

		} catch (Throwable e) {
			ps.fatalError (e);
		}
		
		
	}
	
	/**
	 * @param pto
	 * @throws Throwable
	 */
	public static void runPTest (PTestOptions pto) throws Throwable {

		// Needs a public no-argument constructor and a subclass of AbstractPTest; otherwise
		// reflection or the cast throws.
		final AbstractPTest pt = (AbstractPTest) pto.ptest.getConstructor().newInstance();
		sendInfo (pto, "Setting up");

		// Runs on the calling thread, before the tile setup is handed to the server.
		pt.setupGeneric(pto, ps);
		
		// Errors inside the action go to ps.fatalError rather than to this caller, so the timed
		// schedule continues.
		ps.performActionAsynchronouslyByCurrentThread (new Runnable() { public void run() {try {
			
			pt.createBgTile();
			
			pt.setupPTest();
			
		} catch (Throwable e) {
			ps.fatalError (e);
		}
			
		}});
		
		sendInfo (pto, "Now manual setup");
		Thread.sleep (10000);

		
		sendInfo (pto, "BEGINS");
		// The 30 s between BEGINS and FINISHED is the measured window.
		Thread.sleep (30000);
		sendInfo (pto, "FINISHED");
		
		ps.performActionAsynchronouslyByCurrentThread (new Runnable() { public void run() {try {

			pt.finishPTest();
		
		} catch (Throwable e) {
			ps.fatalError (e);
		}
			
		}});
		
		sendInfo (pto, "Destroyed");
		Thread.sleep (5000);
		
	}
	
	public static void sendInfo (PTestOptions pto, String s) {
		sendInfo (s + " - " + pto.toString());
	}
	
	public static void sendInfo (final String s) {
		// The message is sent from a server action rather than directly from the caller's thread.
		ps.performActionAsynchronouslyByCurrentThread (new Runnable() {
			public void run() {
				ps.sendLogMessageToAllClients (s);
			}
		});
	}
}
