/*
 * Each op on the state manager fires a callback in Listener, which wraps it as a protocol message
 * and queues it on every linked-in client; endOfUpdateFrame closes the batch. The accept threads
 * make a Client or InputSource for each socket. A new client first gets the whole state as a frame
 * of its own and only then joins linkedInClients, both under the stateManager lock, so it neither
 * misses nor repeats an op. Messages coming back go through receivedMessageFromClientOrInputSource
 * to the callbacks.
 */
package t3.remotehrd.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import Jama.Matrix;

import t3.hrd.input.KeyboardInput;
import t3.hrd.input.PointInputDeviceState;
import t3.hrd.input.ShapeInputDeviceState;
import t3.hrd.state.Cursor;
import t3.hrd.state.Link;
import t3.hrd.state.OrderedElement;
import t3.hrd.state.ScaRotTraTransformImmutable;
import t3.hrd.state.StateListener;
import t3.hrd.state.StateManager;
import t3.hrd.state.Tile;
import t3.hrd.state.UnwarpedRect;
import t3.remotehrd.protocol.OpCreateCursor;
import t3.remotehrd.protocol.OpCreateLink;
import t3.remotehrd.protocol.OpCreateTile;
import t3.remotehrd.protocol.OpCreateUnwarpedRect;
import t3.remotehrd.protocol.OpCursorPos;
import t3.remotehrd.protocol.OpCursorShape;
import t3.remotehrd.protocol.OpDestroyCursor;
import t3.remotehrd.protocol.OpDestroyLink;
import t3.remotehrd.protocol.OpDestroyTile;
import t3.remotehrd.protocol.OpDestroyUnwarpedRects;
import t3.remotehrd.protocol.OpLogMessage;
import t3.remotehrd.protocol.OpReorderTilesAndLinks;
import t3.remotehrd.protocol.OpSetCursorOptions;
import t3.remotehrd.protocol.OpSetLinkAff;
import t3.remotehrd.protocol.OpSetTileAff;
import t3.remotehrd.protocol.OpSetTileVisibility;
import t3.remotehrd.protocol.OpUpdateTileContents;
import t3.remotehrd.protocol.OpUpdateTileContentsByCopyingFromOtherTile;

/**
 * Keeps the desk state (unbacked tiles) and mirrors every op on it to the linked-in render
 * clients, which receive the entire state when they connect. Input from clients and input
 * sources goes to the callbacks.
 * <p>
 * Every op on stateManager, and endOfUpdateFrame, must be made while holding
 * <code>synchronized (stateManager)</code>.
 */
public class RemoteHRDServer {
	private static final Logger logger = Logger.getLogger("t3.remotehrd.server");

	/** unbacked tiles; every op is mirrored to the linked-in clients */
	public final StateManager stateManager;
	/**
	 * Receives input and other messages from the receiving threads, and the repaints of unbacked
	 * tiles.
	 */
	public final RemoteHRDServerCallBacks callBacks;

	/** has its own lock, so that clientHasStopped never waits for the stateManager lock */
	private final List<Client> linkedInClients = new CopyOnWriteArrayList<Client>();

	/** Starts the threads that accept clients and input sources on the two sockets. */
	public RemoteHRDServer(ServerSocket forClients, ServerSocket forInputSources, final boolean alwaysServerPush,
			RemoteHRDServerCallBacks callBacks) throws IOException {
		this.callBacks = callBacks;
		// Created before either accept thread starts, so no Client can reach stateManager while it
		// is still null.
		this.stateManager = new StateManager(new Listener(), false, false, 0, 0);
		startAcceptThread(forClients, "clients", new Accepter() {
			public void accepted(Socket s) throws IOException {
				// Each socket gets its own receiving thread; alwaysServerPush is handed on to
				// every Client unchanged.
				new Client(s, RemoteHRDServer.this, alwaysServerPush).startReceiverAndProcessorThread();
			}
		});
		startAcceptThread(forInputSources, "input sources", new Accepter() {
			public void accepted(Socket s) throws IOException {
				new InputSource(s, RemoteHRDServer.this).startReceiverAndProcessorThread();
			}
		});
	}

	/**
	 * Lets one accept loop serve both kinds of socket.
	 */
	private interface Accepter {
		void accepted(Socket s) throws IOException;
	}

	/**
	 * Runs a daemon thread that accepts until ss is closed, so it never keeps the JVM alive.
	 */
	private void startAcceptThread(final ServerSocket ss, final String what, final Accepter a) {
		Thread t = new Thread("RemoteHRDServer accepting " + what) {
			public void run() {
				logger.info("Accepting " + what + " on " + ss);
				while (!ss.isClosed()) {
					Socket s = null;
					try {
						s = ss.accept();
						a.accepted(s);
					} catch (Throwable e) {
						logger.log(Level.WARNING, "Failed to accept one of the " + what + " on " + ss, e);
						try {
							if (s != null) {
								s.close();
							}
						} catch (IOException f) {
							// already failed
						}
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/** Ends the current update frame for every linked-in client. */
	public void endOfUpdateFrame() {
		// Holding the lock every op holds keeps a frame boundary from landing in the middle of an
		// op's messages. Iterating the copy-on-write list reads a snapshot, so concurrent removals
		// do not disturb it.
		synchronized (stateManager) {
			for (Client c : linkedInClients) {
				c.endOfUpdateFrame();
			}
		}
	}

	/** Sends the whole state to c alone as one update frame, then links it in to receive what follows. */
	void sendEntireStateToClientAndThenLinkIn(Client c) {
		synchronized (stateManager) {
			// Walks tiles and links in the state's order, so the creations arrive in that order;
			// the OpReorderTilesAndLinks sent last restates it.
			for (OrderedElement e : stateManager.tilesAndLinksInOrderReadOnly) {
				if (e instanceof Tile) {
					sendTile((Tile) e, c);
				} else {
					// Anything in the list that is not a Tile is taken to be a Link; a third kind
					// would throw ClassCastException here.
					Link l = (Link) e;
					c.addToSendQueue(new OpCreateLink(l.elementId, l.displayType, l.color,
							l.getTstandardRectToDESKrectA().getMatrix2dHomogReadOnly(),
							l.getTstandardRectToDESKrectB().getMatrix2dHomogReadOnly()));
				}
			}
			for (Cursor cursor : stateManager.cursorsReadOnly) {
				c.addToSendQueue(new OpCreateCursor(cursor.getCursorId()));
				c.addToSendQueue(new OpSetCursorOptions(cursor.getCursorId(), cursor.getColor(), cursor.getDisplayType()));
				Cursor.CursorTrailPoint p = cursor.getMostRecentPosition();
				// A cursor with no position yet sends no OpCursorPos, and one with no shape sends
				// no OpCursorShape.
				if (p != null) {
					// The position is a column with its homogeneous weight in row 2; dividing by
					// it gives DESK x and y, so (600, 300, 2) becomes (300, 150).
					Matrix m = p.mDESKpoint;
					c.addToSendQueue(new OpCursorPos(cursor.getCursorId(), m.get(0, 0) / m.get(2, 0),
							m.get(1, 0) / m.get(2, 0), p.visible));
				}
				Cursor.CursorShapePolygons shape = cursor.getPolygonsForShapeCursor();
				if (shape != null) {
					c.addToSendQueue(new OpCursorShape(cursor.getCursorId(), shape));
				}
			}
			// always sent, so that the frame is never empty and the client gets its burst
			c.addToSendQueue(new OpReorderTilesAndLinks(getIds(stateManager.tilesAndLinksInOrderReadOnly)));
			// Ends the frame for c alone; clients already linked in are not affected.
			c.endOfUpdateFrame();
			// closed meanwhile: an error sending the frame closes c on this thread
			if (!c.isClosed()) {
				// Added while the lock is still held, so the next op's messages reach c right
				// after its snapshot.
				linkedInClients.add(c);
			}
		}
	}

	/**
	 * Replays one tile as creation, placement, full contents, unwarped rects and visibility, in
	 * that order, so each message finds its tile already created.
	 */
	private void sendTile(Tile t, Client c) {
		int id = t.elementId;
		int w = t.getWidth(), h = t.getHeight();
		c.addToSendQueue(new OpCreateTile(id, w, h, t.getFlags()));
		c.addToSendQueue(new OpSetTileAff(id, t.getDESKcentreX(), t.getDESKcentreY(), t.getDESKwidth(),
				t.getDESKheight(), t.getThetaClockwise()));
		// unbacked tiles keep no image, so the owner paints the whole tile afresh
		Rectangle r = new Rectangle(0, 0, w, h);
		// The whole image is sent uncompressed, whatever the tile's hint.
		c.addToSendQueue(new OpUpdateTileContents(id, r, t.paintUnbacked(r), OpUpdateTileContents.COMPRESSION_HINT_NONE));
		for (UnwarpedRect u : t.getUnwarpedRectsReadOnly()) {
			c.addToSendQueue(new OpCreateUnwarpedRect(id, u.r));
		}
		c.addToSendQueue(new OpSetTileVisibility(id, t.isVisible()));
	}

	/**
	 * Copies the element ids in list order; an empty list gives an empty array.
	 */
	private static int[] getIds(List<OrderedElement> elements) {
		int[] ids = new int[elements.size()];
		int i = 0;
		for (OrderedElement e : elements) {
			ids[i++] = e.elementId;
		}
		return ids;
	}

	/**
	 * Takes no lock itself. Each input type goes to its own callback, and everything else goes to
	 * remoteServerCallBack_receivedOtherMessage.
	 */
	void receivedMessageFromClientOrInputSource(Object msg) {
		if (msg instanceof PointInputDeviceState) {
			callBacks.remoteServerCallBack_pointInputDeviceStateChanged((PointInputDeviceState) msg);
		} else if (msg instanceof ShapeInputDeviceState) {
			callBacks.remoteServerCallBack_shapeInputDeviceStateChanged((ShapeInputDeviceState) msg);
		} else if (msg instanceof KeyboardInput) {
			callBacks.remoteServerCallBack_keyboardInput((KeyboardInput) msg);
		} else {
			callBacks.remoteServerCallBack_receivedOtherMessage(msg);
		}
	}

	/** Unlinks c; called from Client.close, so it must not take the stateManager lock. */
	void clientHasStopped(Client c) {
		// Removing a client that is not in the list has no effect, so a second call for the same
		// client changes nothing.
		linkedInClients.remove(c);
	}

	/**
	 * Queues the same message object on every client, so nothing may change it for one client
	 * only; OpUpdateTileContents instances are shared this way.
	 */
	private void sendToAll(Serializable msg) {
		for (Client c : linkedInClients) {
			c.addToSendQueue(msg);
		}
	}

	/** Turns every op into the matching protocol message for every linked-in client. */
	private class Listener implements StateListener {

		public void callback_createdUnwarpedRect(Tile tile, UnwarpedRect urect) {
			sendToAll(new OpCreateUnwarpedRect(tile.elementId, urect.r));
		}

		public void callback_destroyedUnwarpedRectsIntersecting(Tile tile, Rectangle r) {
			sendToAll(new OpDestroyUnwarpedRects(tile.elementId, r));
		}

		public void callback_updatedTileAff(Tile tile, double DESKcentreX, double DESKcentreY, double DESKwidth,
				double DESKheight, double thetaClockwise) {
			sendToAll(new OpSetTileAff(tile.elementId, DESKcentreX, DESKcentreY, DESKwidth, DESKheight, thetaClockwise));
		}

		public void callback_updatedTileVisibility(Tile tile, boolean visible) {
			sendToAll(new OpSetTileVisibility(tile.elementId, visible));
		}

		public void callback_updatedTileContents(Tile tile, int x, int y, BufferedImage image, int compressionHint) {
			// Skips the pixel copy the OpUpdateTileContents constructor makes when nobody would
			// receive it. Clients are only added under the stateManager lock that ops hold, so
			// none can join between this test and sendToAll.
			if (!linkedInClients.isEmpty()) {
				sendToAll(new OpUpdateTileContents(tile.elementId, new Rectangle(x, y, image.getWidth(), image.getHeight()),
						image, compressionHint));
			}
		}

		public void callback_updatedTileContentsByCopyingFromOtherTile(Tile tile, int sx, int sy, int dx, int dy,
				int w, int h, Tile source) {
			// Only the source's element id is sent, not its pixels.
			sendToAll(new OpUpdateTileContentsByCopyingFromOtherTile(tile.elementId, sx, sy, dx, dy, w, h, source.elementId));
		}

		public void callback_repaintUnbackedTile(Tile tile, Rectangle r, BufferedImage image, Graphics2D g) {
			// Not mirrored: the owner paints unbacked tiles, through callBacks.
			callBacks.remoteServerCallBack_repaintUnbackedTile(tile, r, image, g);
		}

		public void callback_createdTile(Tile tile, int w, int h, int flags) {
			sendToAll(new OpCreateTile(tile.elementId, w, h, flags));
		}

		public void callback_destroyedTile(Tile tile) {
			sendToAll(new OpDestroyTile(tile.elementId));
		}

		public void callback_changedTilesAndLinksOrder(List<OrderedElement> elements) {
			// Sends the full id list again, not just the change.
			sendToAll(new OpReorderTilesAndLinks(getIds(elements)));
		}

		public void callback_cursorPos(Cursor cursor, double DESKx, double DESKy, boolean visible) {
			sendToAll(new OpCursorPos(cursor.getCursorId(), DESKx, DESKy, visible));
		}

		public void callback_cursorShape(Cursor cursor, Cursor.CursorShapePolygons polys) {
			sendToAll(new OpCursorShape(cursor.getCursorId(), polys));
		}

		public void callback_updatedCursorOptions(Cursor cursor) {
			sendToAll(new OpSetCursorOptions(cursor.getCursorId(), cursor.getColor(), cursor.getDisplayType()));
		}

		public void callback_createdCursor(Cursor cursor) {
			sendToAll(new OpCreateCursor(cursor.getCursorId()));
		}

		public void callback_destroyedCursor(Cursor cursor) {
			sendToAll(new OpDestroyCursor(cursor.getCursorId()));
		}

		public void callback_createdLink(Link link, int displayType, Color color, ScaRotTraTransformImmutable a,
				ScaRotTraTransformImmutable b) {
			// The link's end transforms go as their homogeneous matrices, the same form the state
			// snapshot uses.
			sendToAll(new OpCreateLink(link.elementId, displayType, color, a.getMatrix2dHomogReadOnly(),
					b.getMatrix2dHomogReadOnly()));
		}

		public void callback_updatedLinkAff(Link link, ScaRotTraTransformImmutable a, ScaRotTraTransformImmutable b) {
			sendToAll(new OpSetLinkAff(link.elementId, a.getMatrix2dHomogReadOnly(), b.getMatrix2dHomogReadOnly()));
		}

		public void callback_destroyedLink(Link link) {
			sendToAll(new OpDestroyLink(link.elementId));
		}

		public void callback_opLogMessage(String message) {
			sendToAll(new OpLogMessage(message));
		}
	}
}
