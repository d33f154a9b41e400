/*
 * Exercises the portfolio tree on a live PortfolioServer that is started once, with its
 * StateManager kept for checking tile order. Every tree change runs on the server's state thread
 * through onState. Pointer and keyboard input go in through the remote server's callbacks, and pen
 * and key wait for the state thread before the test reads the log. P portfolios record each offer,
 * drag event and drag end in the shared log, which assertLog compares and then empties. After each
 * test the root is emptied and the log cleared.
 */
package t3.portfolios;

import static org.junit.Assert.*;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import t3.hrd.input.KeyboardInput;
import t3.hrd.input.PointInputDeviceState;
import t3.hrd.state.ScaRotTraTransformImmutableUniformScale;
import t3.hrd.state.StateManager;
import t3.hrd.state.Tile;
import t3.portfolios.commonbehaviours.CannotDragWRTParent;
import t3.portfolios.commonbehaviours.RotateNTranslate;

public class PortfolioServerTest {
	static PortfolioServer ps;
	static StateManager sm;
	/** written on the state thread, read after onState */
	static final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	/** a fresh pointer for each test */
	static int clientId = 10;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port for each of the two server sockets.
		ps = new PortfolioServer(new ServerSocket(0), new ServerSocket(0), true);
		sm = ps.remoteHRDServer.stateManager;
	}

	@After
	public void clear() throws Throwable {
		onState(() -> {
			// Destroying the first child removes it from childrenTopToBottomReadOnly, so the loop
			// ends once the root has no children; like every other tree change, it runs on the
			// state thread.
			while (!ps.rootPortfolio.childrenTopToBottomReadOnly.isEmpty())
				ps.rootPortfolio.childrenTopToBottomReadOnly.get(0).destroyThisAndAllDescendants();
		});
		log.clear();
		clientId++;
	}

	/** runs r on the state thread and waits for it; rethrows what it threw */
	static void onState(Runnable r) throws Throwable {
		CountDownLatch done = new CountDownLatch(1);
		// The one-slot array carries a throwable out of the lambda, and the latch both waits for
		// the action and orders the read of thrown[0] after the write.
		Throwable[] thrown = new Throwable[1];
		ps.performActionAsynchronouslyByCurrentThread(() -> {
			try { r.run(); } catch (Throwable t) { thrown[0] = t; } finally { done.countDown(); }
		});
		// If the state thread does not reach the action within 10 seconds, the test fails here
		// instead of hanging.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		if (thrown[0] != null) throw thrown[0];
	}

	/** a state of this test's pointer (pen type 0, person 0), processed when this returns */
	static void pen(double x, double y, int buttons) throws Throwable {
		ps.remoteHRDServer.callBacks.remoteServerCallBack_pointInputDeviceStateChanged(
				new PointInputDeviceState(clientId, 0, 0, x >= 0, x, y, buttons, null));
		// The empty action is queued behind the input, so waiting for it is how pen knows the
		// state thread has handled that input.
		onState(() -> {});
	}

	static void key(int personId) throws Throwable {
		// Only the portfolio this person last pressed on is offered the key, as the keyboard test
		// traces.
		ps.remoteHRDServer.callBacks.remoteServerCallBack_keyboardInput(new KeyboardInput(clientId, personId, 'k', 75, 0, 0));
		onState(() -> {});
	}

	static void assertLog(String... expected) {
		// Clearing after the check means each assertLog covers only what happened since the one
		// before it.
		assertEquals(Arrays.asList(expected), new ArrayList<String>(log));
		log.clear();
	}

	static P make(String name, Portfolio parent, PortfolioCommonBehaviour b, int w, int h, double x, double y) throws Throwable {
		P[] p = new P[1];
		// The array carries the P built on the state thread back out to the caller.
		onState(() -> p[0] = new P(name, parent, b, w, h, x, y));
		return p[0];
	}

	static void placed(Portfolio p, double x, double y, double theta, double w) {
		Tile t = p.getTile();
		// Compares the tile's centre, clockwise angle and width to within 1e-9. A P made at (x, y)
		// starts centred there.
		assertEquals(x, t.getDESKcentreX(), 1e-9);
		assertEquals(y, t.getDESKcentreY(), 1e-9);
		assertEquals(theta, t.getThetaClockwise(), 1e-9);
		assertEquals(w, t.getDESKwidth(), 1e-9);
	}

	static RotateNTranslate rnt() {
		// The drag behaviour reacts to button 1 of pen type 0, which is the type that pen() sends.
		return new RotateNTranslate(new PointInputDeviceTypeAndButton(0, MouseEvent.BUTTON1));
	}

	/** Logs what it is offered; no tile if w is 0; uses the events if "uses", enters drag mode on presses if "drags". */
	static class P extends Portfolio {
		String name;
		boolean uses, drags;

		P(String name, Portfolio parent, PortfolioCommonBehaviour b, int w, int h, double x, double y) {
			super(false, ps, parent, b, w > 0, w, h, 0, 0);
			this.name = name;
			// With scale 1 and no rotation, PORT units equal DESK units, and only the offset
			// places the portfolio.
			setPORTtoDESK(new ScaRotTraTransformImmutableUniformScale(1, 0, x, y));
			setVisibleWhenParentVisible(true);
		}
		public void customRepaintTileForThisPortfolioNotChildren(Rectangle r, BufferedImage u, Graphics2D g) {
			log.add("paint " + r.x + " " + r.y + " " + r.width + " " + r.height);
		}
		protected boolean customProcessEventForThisPortfolioNotChildren(PortfolioEvent e, boolean sec) {
			log.add(name + " " + e.eventType + (sec ? " sec" : ""));
			if (drags && e.eventType == 4) enterFDOPmode(e, e.pidButton);
			// Returning true marks the event as used, so it goes no further down; a dragging P
			// counts as using every event it is offered.
			return uses || drags;
		}
		protected void customProcessFDOPevent(PortfolioEvent e, double x, double y) {
			// x and y stay at the press point in this portfolio's frame for the whole drag. For
			// example, a press at DESK (110,100) on A, placed at (100,100), gives 10.0 0.0 on
			// every line.
			log.add(name + " fdop " + e.eventType + " " + x + " " + y);
		}
		protected void customProcessEndOfFDOPmode(PointInputDevice pid, int b) {
			log.add(name + " end " + b);
		}
	}

	@Test
	public void rotateNTranslateDragMovesTheTile() throws Throwable {
		P a = make("a", ps.rootPortfolio, rnt(), 100, 50, 500, 300);
		// The hover and the press put the grab point 20 to the right of the centre (500,300).
		pen(520, 300, 0);
		pen(520, 300, 1);
		pen(600, 300, 1); // along the centre-to-grab direction: moves only
		// The grab point keeps its 20-unit offset: 600 - 20 = 580.
		placed(a, 580, 300, 0, 100);
		pen(580, 320, 1); // a quarter turn anticlockwise about the centre
		// The pointer now sits 20 below the centre, so the tile turns by -π/2 while its centre and
		// width stay the same.
		placed(a, 580, 300, -Math.PI / 2, 100);
		// Once button 1 is released, moving the pointer leaves the tile where it is.
		pen(580, 320, 0);
		pen(700, 320, 0);
		placed(a, 580, 300, -Math.PI / 2, 100);
		assertTrue(log.contains("a end 1"));
	}

	@Test
	public void eventsGoTopToBottomUntilUsedAndDeskOrderFollowsTree() throws Throwable {
		// A and H cover the same area, C is a child of B, and D is a child of T, which has no
		// tile.
		P a = make("A", ps.rootPortfolio, null, 100, 100, 100, 100);
		P b = make("B", ps.rootPortfolio, null, 100, 100, 120, 100);
		P t = make("T", ps.rootPortfolio, null, 0, 0, 400, 400);
		P d = make("D", t, null, 20, 20, 400, 400);
		P h = make("H", ps.rootPortfolio, null, 100, 100, 100, 100);
		P c = make("C", b, null, 20, 20, 130, 100);
		onState(() -> h.setVisibleWhenParentVisible(false));
		// Tiles follow a depth-first walk of the tree in creation order, parents before children.
		// T adds only its child's tile, and the hidden H keeps its place at the end.
		assertEquals(Arrays.asList(a.getTile(), b.getTile(), c.getTile(), d.getTile(), h.getTile()), sm.tilesAndLinksInOrderReadOnly);
		log.clear();
		pen(125, 100, 4);
		// A new pointer's first state with a button held logs type 1 and then type 4. Each goes
		// from the top hit downward: C first, then B and A with the second flag set. The hidden H
		// is never offered, even though it is last in the order and under the pointer.
		assertLog("C 1", "B 1 sec", "A 1 sec", "C 4", "B 4 sec", "A 4 sec");
		b.uses = true;
		pen(125, 100, 0);
		// Because B uses the event, A below it is no longer offered it.
		assertLog("C 5", "B 5 sec");
		pen(400, 400, 0); // T has no tile: not hit
		assertLog("D 1");
	}

	@Test
	public void dragModeSendsAllToTheDraggedPortfolioUntilReleaseOrLoss() throws Throwable {
		P a = make("A", ps.rootPortfolio, null, 100, 100, 100, 100);
		make("B", ps.rootPortfolio, null, 100, 100, 400, 100);
		a.drags = true;
		pen(110, 100, 0);
		// The hover is dropped from the log so that the trace starts at the press.
		log.clear();
		pen(110, 100, 1);
		// In drag mode, the pointer over B at (400,100) is still sent only to A.
		pen(400, 100, 1);
		pen(400, 100, 3);
		// Releasing button 1 while button 2 is still held ends A's drag with button 1, and the
		// next move, at 401, reaches B by position.
		pen(400, 100, 2);
		pen(401, 100, 2);
		assertLog("A 4", "A fdop 1 10.0 0.0", "A fdop 4 10.0 0.0", "A fdop 5 10.0 0.0", "A end 1", "B 1");
		pen(100, 110, 0);
		pen(100, 110, 4);
		// Losing the pointer ends the drag that was started with button value 4, after one last
		// fdop event of type 2.
		pen(-1, 0, 0);
		pen(400, 100, 0);
		assertLog("A 1", "A 5", "A 4", "A fdop 2 0.0 10.0", "A end 4", "B 1");
	}

	@Test
	public void cannotDragWRTParentDragsTheParentAndDescendantsMoveWithIt() throws Throwable {
		P s = make("S", ps.rootPortfolio, rnt(), 0, 0, 0, 0);
		// X cannot be dragged relative to its parent, so the press on X moves S, whose behaviour
		// rotates and translates.
		P x = make("X", s, new CannotDragWRTParent(), 40, 40, 300, 0);
		P y = make("Y", x, null, 10, 10, 300, 10);
		pen(310, 0, 0);
		pen(310, 0, 1);
		pen(320, 0, 1);
		// X and Y moved 10 along with S, because the pointer went straight out from S's centre at
		// (0,0), so S only translated.
		placed(x, 310, 0, 0, 40);
		placed(y, 310, 10, 0, 10);
		assertFalse(log.contains("X 4"));
		// X stays (300,0) from S and Y stays (0,10) from X. Scale 2 and the quarter turn take
		// these offsets to (0,-600) and (20,0), so X lands at (10,-600) and Y at (30,-600), and
		// the widths double to 80 and 20.
		onState(() -> s.setPORTtoDESK(new ScaRotTraTransformImmutableUniformScale(2, Math.PI / 2, 10, 0)));
		placed(x, 10, -600, Math.PI / 2, 80);
		placed(y, 30, -600, Math.PI / 2, 20);
	}

	@Test
	public void destroyRemovesTheSubtreeAndItsTiles() throws Throwable {
		P a = make("A", ps.rootPortfolio, null, 10, 10, 0, 0);
		P b = make("B", a, null, 10, 10, 0, 0);
		P c = make("C", b, null, 10, 10, 0, 0);
		P d = make("D", ps.rootPortfolio, null, 10, 10, 0, 0);
		Tile ct = c.getTile();
		onState(() -> a.destroyThisAndAllDescendants());
		// Destroying A takes its descendants and their tiles with it.
		assertTrue(a.isDestroyed() && c.isDestroyed() && ct.isDestroyed());
		assertEquals(Arrays.asList(d), ps.rootPortfolio.childrenTopToBottomReadOnly);
		// Only D's tile is left in the state manager's order.
		assertEquals(Arrays.asList(d.getTile()), sm.tilesAndLinksInOrderReadOnly);
		try {
			// onState rethrows the IllegalStateException from the state thread, so the catch below
			// sees it.
			onState(() -> b.setPORTtoDESK(new ScaRotTraTransformImmutableUniformScale(1, 0, 0, 0)));
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void keyboardGoesToThePortfolioThePersonLastPressedOn() throws Throwable {
		make("A", ps.rootPortfolio, null, 100, 100, 100, 100);
		make("B", ps.rootPortfolio, null, 100, 100, 400, 100);
		log.clear();
		// Before any press, person 0 has no portfolio, so this key logs nothing.
		key(0);
		pen(100, 100, 1);
		pen(100, 100, 0);
		key(0);
		pen(400, 100, 1);
		key(0);
		// B still gets person 0's key while the button is held, and person 1 never pressed
		// anywhere, so key(1) logs nothing.
		key(1);
		assertLog("A 1", "A 4", "A 5", "A 6", "B 1", "B 4", "B 6");
	}

	@Test
	public void animatorThreadLoopsAndCompletesOnTheStateThread() throws Throwable {
		Thread[] stateThread = new Thread[1];
		// The state thread is recorded so the callbacks can check which thread runs them.
		onState(() -> stateThread[0] = Thread.currentThread());
		List<String> runs = Collections.synchronizedList(new ArrayList<String>());
		CountDownLatch looped = new CountDownLatch(3);
		AnimatorThread at = new AnimatorThread(1, ps) {
			public void runOnEachLoop() {
				runs.add(Thread.currentThread() == stateThread[0] ? "loop" : "wrong thread");
				looped.countDown();
			}
			public void runOnComplete() {
				runs.add(Thread.currentThread() == stateThread[0] ? "complete" : "wrong thread");
			}
		};
		at.start();
		assertTrue(looped.await(10, TimeUnit.SECONDS));
		// After reqToComplete the thread ends, with runOnComplete run exactly once and last, and
		// every callback run on the state thread.
		at.reqToComplete();
		at.join(10000);
		assertFalse(at.isAlive());
		assertFalse(runs.contains("wrong thread"));
		assertEquals("complete", runs.get(runs.size() - 1));
		assertEquals(1, Collections.frequency(runs, "complete"));
	}
}
