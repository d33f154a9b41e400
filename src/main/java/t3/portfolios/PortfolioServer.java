/*
 * Owns the remote HRD server and the root portfolio, and funnels every state change through one
 * thread. Remote callbacks and other threads queue Runnables, and the state thread runs each batch
 * under the state manager's lock, then ends an update frame. Pointer states become move, release,
 * press and lost events, sent either to the portfolio dragging that pointer or to the shown tiles
 * under it; a press also sets where that person's keys go. Maps keyed by client and person let
 * clientLeft remove a departed client's pointers, cursors and keyboard targets.
 */
package t3.portfolios;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import t3.hrd.input.KeyboardInput;
import t3.hrd.input.PointInputDeviceState;
import t3.hrd.input.ShapeInputDeviceState;
import t3.hrd.state.Cursor;
import t3.hrd.state.OrderedElement;
import t3.hrd.state.StateManager;
import t3.hrd.state.Tile;
import t3.remotehrd.server.RemoteHRDServer;
import t3.remotehrd.server.RemoteHRDServerCallBacks;

/**
 * A remote HRD server with a tree of portfolios on it. Every state change runs on one state
 * thread, holding the state manager's lock: actions queued by performActionAsynchronouslyByCurrentThread
 * and the input from clients and input sources, which becomes PortfolioEvents.
 */
public class PortfolioServer {
	private static final Logger logger = Logger.getLogger("t3.portfolios");

	/**
	 * Cursors take these colours in creation order, so the ninth cursor is red again.
	 */
	private static final Color[] CURSOR_COLOURS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.MAGENTA,
			Color.CYAN, Color.ORANGE, Color.PINK };

	public final RemoteHRDServer remoteHRDServer;
	public final Portfolio rootPortfolio;

	/**
	 * Guarded by its own monitor, not by the state manager lock, so queuing never waits for a
	 * running batch.
	 */
	private final LinkedList<Runnable> actions = new LinkedList<Runnable>();
	private final Thread stateThread;

	// the following are guarded by the stateManager lock (the state thread holds it)
	private final Map<Tile, Portfolio> tileToPortfolio = new HashMap<Tile, Portfolio>();
	/** key: clientId, pen type, personId */
	private final Map<List<Integer>, PointInputDevice> pointInputDevices = new HashMap<List<Integer>, PointInputDevice>();
	/** key: clientId, personId */
	private final Map<List<Integer>, Cursor> shapeCursors = new HashMap<List<Integer>, Cursor>();
	/** key: clientId, personId; the pointer that last pressed, and the portfolio it pressed on */
	private final Map<List<Integer>, PointInputDevice> keyboardPointers = new HashMap<List<Integer>, PointInputDevice>();
	private final Map<List<Integer>, Portfolio> keyboardPortfolios = new HashMap<List<Integer>, Portfolio>();
	private int nCursors;

	public PortfolioServer(ServerSocket forClients, ServerSocket forInputSources, boolean alwaysServerPush) throws IOException {
		remoteHRDServer = new RemoteHRDServer(forClients, forInputSources, alwaysServerPush, new CallBacks());
		// The root has no tile and no behaviour, and its hooks use nothing, so unused events end
		// here; it is shown from the start.
		rootPortfolio = new Portfolio(true, this, null, null, false, 0, 0, 0, 0) {
			public void customRepaintTileForThisPortfolioNotChildren(Rectangle r, BufferedImage update, Graphics2D g) {}
			protected boolean customProcessEventForThisPortfolioNotChildren(PortfolioEvent e, boolean weAreSecondaryTarget) { return false; }
			protected void customProcessFDOPevent(PortfolioEvent e, double x, double y) {}
			protected void customProcessEndOfFDOPmode(PointInputDevice pid, int pidButton) {}
		};
		stateThread = new Thread("PortfolioServer state") {
			public void run() {
				runStateThread();
			}
		};
		// The thread starts only after rootPortfolio is assigned, so queued actions can rely on
		// it.
		stateThread.start();
	}

	/** Queues r to run on the state thread, after every action queued before it. Any thread may call. */
	public void performActionAsynchronouslyByCurrentThread(Runnable r) {
		synchronized (actions) {
			actions.add(r);
			// notify is enough because only the state thread waits on this monitor.
			actions.notify();
		}
	}

	/** on the state thread */
	public void sendLogMessageToAllClients(String message) {
		remoteHRDServer.stateManager.opLogMessage(message);
	}

	/** Logs e and ends the JVM. */
	public void fatalError(Throwable e) {
		remoteHRDServer.stateManager.fatalError(e);
	}

	/** Runs the queued actions in batches, ending an update frame after each. */
	private void runStateThread() {
		try {
			while (true) {
				List<Runnable> batch;
				synchronized (actions) {
					while (actions.isEmpty()) actions.wait();
					// Copying and clearing in one step under the lock means actions queued during
					// a batch form the next batch; each action runs once, in queueing order.
					batch = new ArrayList<Runnable>(actions);
					actions.clear();
				}
				// A whole batch runs under one hold of the lock and ends in one update frame, so
				// clients receive its changes together.
				synchronized (remoteHRDServer.stateManager) {
					for (Runnable r : batch) r.run();
					remoteHRDServer.endOfUpdateFrame();
				}
			}
		} catch (Throwable e) {
			// Any Throwable from an action, including a RuntimeException, ends the state thread
			// through fatalError.
			fatalError(e);
		}
	}

	void registerTile(Tile t, Portfolio p) { tileToPortfolio.put(t, p); }
	void unregisterTile(Tile t) { tileToPortfolio.remove(t); }

	/**
	 * Orders the desk's tiles as the tree, each portfolio's below its children's, children bottom to
	 * top (tiles of no portfolio end up on top), unless they are in that order already.
	 */
	void reorderTilesAsTree() {
		List<OrderedElement> l = new ArrayList<OrderedElement>();
		rootPortfolio.addTilesBottomToTop(l);
		StateManager sm = remoteHRDServer.stateManager;
		// Only the first l.size() entries of the current order are compared, so wanted [A, B]
		// against current [A, B, X] sends nothing and X stays above.
		if (!l.equals(sm.tilesAndLinksInOrderReadOnly.subList(0, Math.min(l.size(), sm.tilesAndLinksInOrderReadOnly.size())))) {
			sm.opReorderTilesAndLinks(l);
		}
	}

	// input, on the state thread

	private void pointInputDeviceStateChanged(PointInputDeviceState s) {
		// The pen type is part of the key, so two pen types of one client and person are separate
		// pointers with separate cursors.
		List<Integer> key = Arrays.asList(s.clientId, s.penType, s.personId);
		PointInputDevice pid = pointInputDevices.get(key);
		if (pid == null) {
			pid = new PointInputDevice();
			pid.clientId = s.clientId;
			pid.pointInputDeviceType = s.penType;
			pid.personId = s.personId;
			pid.cursor = createCursor(Cursor.DISPLAYTYPE_TRAIL);
			pointInputDevices.put(key, pid);
		}
		// The cursor is updated for every state, even when no event follows.
		pid.cursor.opCursorPos(s.DESKx, s.DESKy, s.positionAndButtonsKnown);
		if (!s.positionAndButtonsKnown) {
			// A lost state returns before the button loops; pointerLost has already cleared the
			// buttons.
			pointerLost(pid);
			return;
		}
		// buttons are 0 while the position is unknown
		int oldButtons = pid.buttons;
		// The move is dispatched before any button change, so a press at a new point is hit-tested
		// at that point.
		if (!pid.positionAndButtonsKnown || s.DESKx != pid.DESKx || s.DESKy != pid.DESKy) {
			pid.positionAndButtonsKnown = true;
			pid.DESKx = s.DESKx;
			pid.DESKy = s.DESKy;
			dispatch(newEvent(PortfolioEvent.EVENTTYPE_POINTER_MOVED, pid, 0));
		}
		// Releases go before presses, one event per bit. pid.buttons changes before each dispatch,
		// so pidButtons shows the state after that single change. The loop ends when b shifts out
		// of the int, covering all 32 bits; for example, old 1 and new 2 give a release of 1, then
		// a press of 2.
		for (int b = 1; b != 0; b <<= 1) {
			if ((oldButtons & b) != 0 && (s.buttons & b) == 0) {
				pid.buttons &= ~b;
				dispatch(newEvent(PortfolioEvent.EVENTTYPE_BUTTON_RELEASED, pid, b));
			}
		}
		for (int b = 1; b != 0; b <<= 1) {
			if ((oldButtons & b) == 0 && (s.buttons & b) != 0) {
				pid.buttons |= b;
				dispatch(newEvent(PortfolioEvent.EVENTTYPE_BUTTON_PRESSED, pid, b));
			}
		}
	}

	private PortfolioEvent newEvent(int eventType, PointInputDevice pid, int pidButton) {
		PortfolioEvent e = new PortfolioEvent();
		e.eventType = eventType;
		e.pointInputDevice = pid;
		e.positionAndButtonsKnown = pid.positionAndButtonsKnown;
		e.DESKx = pid.DESKx;
		e.DESKy = pid.DESKy;
		e.pidButtons = pid.buttons;
		e.pidButton = pidButton;
		return e;
	}

	/**
	 * A pointer event goes to the portfolio its pointer drags (a lost pointer ends the drag like the
	 * release), else to the portfolios under it, top to bottom, until one uses it.
	 */
	private void dispatch(PortfolioEvent e) {
		PointInputDevice pid = e.pointInputDevice;
		Portfolio f = pid.fdopPortfolio;
		// A destroyed drag target ends the drag silently, and the event is then routed as if no
		// drag existed.
		if (f != null && f.isDestroyed()) f = pid.fdopPortfolio = null;
		if (f != null) {
			f.offerFDOPevent(e, pid);
			// While a drag lasts, every event of the pointer goes to the drag target; only the
			// release of fdopButton or a lost pointer ends the mode, after that event has been
			// offered.
			if (e.eventType == PortfolioEvent.EVENTTYPE_POINTER_LOST
					|| (e.eventType == PortfolioEvent.EVENTTYPE_BUTTON_RELEASED && e.pidButton == pid.fdopButton))
				f.endFDOPmode(pid);
			return;
		}
		List<Portfolio> hits = new ArrayList<Portfolio>();
		rootPortfolio.addHitsTopToBottom(e, hits);
		// Only presses outside a drag move keyboard focus: to the topmost shown tile under the
		// press, or to null on empty desk, which drops later keys.
		if (e.eventType == PortfolioEvent.EVENTTYPE_BUTTON_PRESSED) {
			List<Integer> person = Arrays.asList(pid.clientId, pid.personId);
			keyboardPointers.put(person, pid);
			keyboardPortfolios.put(person, hits.isEmpty() ? null : hits.get(0));
		}
		for (int i = 0; i < hits.size(); i++) {
			// i > 0 marks lower portfolios as secondary targets; a portfolio destroyed by an
			// earlier handler is skipped.
			if (!hits.get(i).isDestroyed() && hits.get(i).offerEvent(e, i > 0)) return;
		}
	}

	private void keyboardInput(KeyboardInput k) {
		List<Integer> person = Arrays.asList(k.clientId, k.personId);
		Portfolio p = keyboardPortfolios.get(person);
		// Keys go to the portfolio where this person last pressed; they are dropped if there was
		// no press, the press was on empty desk, or the target is destroyed.
		if (p == null || p.isDestroyed()) return;
		PointInputDevice pid = keyboardPointers.get(person);
		// The event carries the current position and buttons of the pointer that pressed last.
		PortfolioEvent e = newEvent(PortfolioEvent.EVENTTYPE_KEYBOARD, pid, 0);
		e.keyboardInput = k;
		p.offerEvent(e, false);
	}

	private Cursor createCursor(int displayType) {
		Cursor c = remoteHRDServer.stateManager.opCreateCursorAutogenerateId();
		// nCursors counts every cursor created, pointer and shape alike, so colours follow
		// creation order across both kinds.
		c.opSetCursorOptions(CURSOR_COLOURS[nCursors++ % CURSOR_COLOURS.length], displayType);
		return c;
	}

	/** A pointer whose position was known is lost: its buttons are released and any drag ends. */
	private void pointerLost(PointInputDevice pid) {
		// Only a known pointer sends a lost event, so repeated unknown states produce one event.
		if (pid.positionAndButtonsKnown) {
			pid.positionAndButtonsKnown = false;
			pid.buttons = 0;
			dispatch(newEvent(PortfolioEvent.EVENTTYPE_POINTER_LOST, pid, 0));
		}
	}

	/** The client's pointers are lost (ending their drags) and its cursors destroyed. */
	private void clientLeft(int clientId) {
		for (Iterator<PointInputDevice> i = pointInputDevices.values().iterator(); i.hasNext();) {
			PointInputDevice pid = i.next();
			if (pid.clientId == clientId) {
				// pointerLost runs first, so any drag ends through dispatch before the cursor is
				// destroyed; removal goes through the iterator while the map is walked.
				pointerLost(pid);
				remoteHRDServer.stateManager.opDestroyCursor(pid.cursor);
				i.remove();
			}
		}
		for (Iterator<Map.Entry<List<Integer>, Cursor>> i = shapeCursors.entrySet().iterator(); i.hasNext();) {
			Map.Entry<List<Integer>, Cursor> en = i.next();
			if (en.getKey().get(0) == clientId) {
				remoteHRDServer.stateManager.opDestroyCursor(en.getValue());
				i.remove();
			}
		}
		for (Iterator<List<Integer>> i = keyboardPointers.keySet().iterator(); i.hasNext();) {
			List<Integer> person = i.next();
			if (person.get(0) == clientId) {
				i.remove();
				// keyboardPortfolios uses the same person keys, so removing both keeps the two
				// maps paired.
				keyboardPortfolios.remove(person);
			}
		}
	}

	/** Hands the remote server's calls (on its receiving threads) to the state thread. */
	private class CallBacks implements RemoteHRDServerCallBacks {
		/**
		 * Each callback only queues work, so the remote server's threads never change portfolio
		 * state directly.
		 */
		public void remoteServerCallBack_clientLeft(final int clientId) {
			performActionAsynchronouslyByCurrentThread(new Runnable() {
				public void run() {
					clientLeft(clientId);
				}
			});
		}
		public void remoteServerCallBack_pointInputDeviceStateChanged(final PointInputDeviceState pids) {
			performActionAsynchronouslyByCurrentThread(new Runnable() {
				public void run() {
					pointInputDeviceStateChanged(pids);
				}
			});
		}
		public void remoteServerCallBack_shapeInputDeviceStateChanged(final ShapeInputDeviceState sids) {
			performActionAsynchronouslyByCurrentThread(new Runnable() {
				public void run() {
					List<Integer> key = Arrays.asList(sids.clientId, sids.personId);
					Cursor c = shapeCursors.get(key);
					// A shape cursor is created on the first shape state of each client and
					// person.
					if (c == null) shapeCursors.put(key, c = createCursor(Cursor.DISPLAYTYPE_SHAPE));
					c.opCursorShape(sids.polygons);
				}
			});
		}
		public void remoteServerCallBack_keyboardInput(final KeyboardInput k) {
			performActionAsynchronouslyByCurrentThread(new Runnable() {
				public void run() {
					keyboardInput(k);
				}
			});
		}
		public void remoteServerCallBack_receivedOtherMessage(Object o) {
			logger.fine("Ignored message " + o);
		}
		/** on the thread that repaints, holding the state manager's lock */
		public void remoteServerCallBack_repaintUnbackedTile(Tile tile, Rectangle r, BufferedImage update, Graphics2D g) {
			// This runs off the state thread but holds the state manager lock that guards
			// tileToPortfolio; tiles that belong to no portfolio are not painted.
			Portfolio p = tileToPortfolio.get(tile);
			if (p != null) p.customRepaintTileForThisPortfolioNotChildren(r, update, g);
		}
	}
}
