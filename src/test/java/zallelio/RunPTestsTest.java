/*
 * Puts each PTest subclass through setup and teardown against one PortfolioServer, and checks what
 * sendInfo logs. The test never reads server state from its own thread: every read goes through
 * onState, which queues a task on the state thread and waits for it. drive checks that only the
 * background tile exists, that setupPTest adds exactly n visible tiles, that they move or repaint
 * when expected, and that finishPTest removes them all. Spied subclasses record the x of each
 * painted tile in marks.
 */
package zallelio;

import static org.junit.Assert.*;
import static t3.portfolios.swing.SwingFramePortfolioTest.await;

import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.net.ServerSocket;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.*;

import org.junit.BeforeClass;
import org.junit.Test;

import t3.hrd.state.OrderedElement;
import t3.hrd.state.Tile;

public class RunPTestsTest {

	/**
	 * Lets the lambdas given to onState throw checked exceptions; onState wraps them so that f.get
	 * reports them.
	 */
	interface Act { void run() throws Throwable; }

	/** marker x positions painted by the spied tests */
	static final Set<Integer> marks = Collections.synchronizedSet(new HashSet<Integer>());

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port for each socket, so runs do not clash on fixed
		// ports.
		RunPTests.ps = new t3.portfolios.PortfolioServer(new ServerSocket(0), new ServerSocket(0), false);
	}

	/** runs a on the state thread and waits for it */
	static void onState(Act a) throws Exception {
		FutureTask<Object> f = new FutureTask<>(() -> { try { a.run(); } catch (Throwable e) { throw new Exception(e); } return null; });
		RunPTests.ps.performActionAsynchronouslyByCurrentThread(f);
		// A task that throws makes get throw ExecutionException, and a state thread that has not
		// run it within ten seconds gives TimeoutException, so the test fails instead of hanging.
		f.get(10, TimeUnit.SECONDS);
	}

	/** the tiles on the server's state, all or only the visible ones */
	static Set<Tile> tiles(boolean onlyVisible) throws Exception {
		Set<Tile> s = new HashSet<>();
		onState(() -> {
			for (OrderedElement e : RunPTests.ps.remoteHRDServer.stateManager.tilesAndLinksInOrderReadOnly)
				if (e instanceof Tile && (!onlyVisible || ((Tile) e).isVisible())) s.add((Tile) e);
		});
		return s;
	}

	static String places(Set<Tile> ts) throws Exception {
		StringBuilder b = new StringBuilder();
		onState(() -> { for (Tile t : ts) b.append(t.getThetaClockwise() + "," + t.getDESKcentreX() + " "); });
		return b.toString();
	}

	/** runs t as runPTest queues it, without the waits, checking its n tiles */
	static void drive(AbstractPTest t, int n, boolean moves, boolean updates) throws Exception {
		t.setupGeneric(new PTestOptions(t.getClass(), 64, 100, 100, n, true, 4, 0, 0), RunPTests.ps);
		onState(t::createBgTile);
		Set<Tile> bg = tiles(false);
		assertEquals("one background, nothing left over", 1, bg.size());
		// Comparing all tiles with the visible ones shows that no hidden tile is left over from an
		// earlier drive.
		assertEquals(bg, tiles(true));
		marks.clear();
		onState(t::setupPTest);
		Set<Tile> ts = tiles(true);
		// Removing the background leaves only the tiles that setupPTest made.
		ts.removeAll(bg);
		assertEquals(n, ts.size());
		String p0 = places(ts);
		// Movement counts as any change, from p0, in the "angle,x" string of the test tiles.
		if (moves) await(() -> !places(ts).equals(p0));
		// More than two distinct painted x positions show that the tile was repainted at different
		// places.
		if (updates) await(() -> marks.size() > 2);
		onState(t::finishPTest);
		// Teardown may finish later, so this waits until none of the test tiles are left before
		// checking that only the background remains.
		await(() -> Collections.disjoint(tiles(false), ts));
		assertTrue(bg.containsAll(tiles(false)));
	}

	@Test
	public void eachTestMakesShowsAnimatesAndRemovesItsTiles() throws Exception {
		drive(new ForcedUpdate() {
			protected void paintTestTile(Graphics g, int x, int y) { marks.add(x); super.paintTestTile(g, x, y); }
		}, 1, false, true);
		drive(new ForcedMovement(), 3, true, false);
		drive(new ForcedMoveNoTransfer(), 3, true, false);
		drive(new InteractiveMovement(), 3, false, false);
		drive(new InteractiveUpdate(), 1, false, false);
		if (!GraphicsEnvironment.isHeadless()) drive(new ForcedUpdateSwing() {
			protected void paintTestTile(Graphics g, int x, int y) { marks.add(x); super.paintTestTile(g, x, y); }
		}, 1, false, true);
	}

	@Test
	public void sendInfoReachesTheStateAsLogMessage() throws Exception {
		List<String> got = new CopyOnWriteArrayList<>();
		Logger l = Logger.getLogger("t3.hrd.state");
		Handler h = new Handler() {
			public void publish(LogRecord r) { got.add(r.getMessage()); }
			public void flush() {}
			public void close() {}
		};
		l.addHandler(h);
		try {
			RunPTests.sendInfo(new PTestOptions(ForcedUpdate.class, 8, 8, 1, 1, false, 1, 0, 0), "Hi");
			onState(() -> {});
			assertTrue(got.toString(), got.toString().contains("Hi - PTO ptest=ForcedUpdate tilew=8"));
		} finally {
			l.removeHandler(h);
		}
	}
}
