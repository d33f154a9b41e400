/*
 * Tests RemoteHRDServer against hand-written clients. server builds one on two fresh sockets, the
 * first for render clients and the second for input sources, with callbacks that push every input
 * and departure into a queue. FakeClient speaks the object protocol directly and reads bursts up
 * to each BurstTerminator. The tests cover the full-state burst and later incremental ones, and
 * coalescing in pull mode until Ready. They also cover departures and input from both clients and
 * a RunInputSource.
 */
package t3.remotehrd.server;

import static org.junit.Assert.*;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;

import org.junit.After;
import org.junit.Test;

import t3.hrd.input.*;
import t3.hrd.state.Cursor;
import t3.hrd.state.Tile;
import t3.remotehrd.client.RunInputSource;
import t3.remotehrd.protocol.*;

public class RemoteHRDServerTest {
	final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
	final List<ServerSocket> sockets = new ArrayList<ServerSocket>();

	/** a server on two fresh sockets that records input in events and paints tile n in colour n */
	public static RemoteHRDServer server(boolean push, final Queue<Object> events, List<ServerSocket> sockets) throws IOException {
		// Port 0 lets the system choose free ports, and the sockets are kept so close can shut
		// them after each test.
		sockets.addAll(Arrays.asList(new ServerSocket(0), new ServerSocket(0)));
		return new RemoteHRDServer(sockets.get(0), sockets.get(1), push, new RemoteHRDServerCallBacks() {
			public void remoteServerCallBack_clientLeft(int clientId) { events.add("left " + clientId); }
			public void remoteServerCallBack_pointInputDeviceStateChanged(PointInputDeviceState s) { events.add(s); }
			public void remoteServerCallBack_shapeInputDeviceStateChanged(ShapeInputDeviceState s) { events.add(s); }
			public void remoteServerCallBack_keyboardInput(KeyboardInput k) { events.add(k); }
			public void remoteServerCallBack_receivedOtherMessage(Object o) { events.add(o); }
			public void remoteServerCallBack_repaintUnbackedTile(Tile t, Rectangle r, BufferedImage u, Graphics2D g) {
				// Colour n sets only low bits, so a pixel's RGB masked with 0xffffff gives back
				// the tile id.
				g.setColor(new Color(t.elementId));
				g.fillRect(0, 0, t.getWidth(), t.getHeight());
			}
		});
	}

	/** a render client speaking the protocol by hand */
	class FakeClient {
		final Socket s = new Socket("localhost", sockets.get(0).getLocalPort());
		/**
		 * The output stream is created and its header sent before the ObjectInputStream
		 * constructor blocks waiting for the server's header.
		 */
		final ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
		final ObjectInputStream in;

		FakeClient() throws IOException {
			// A 10-second read timeout makes a missing burst fail instead of hanging.
			s.setSoTimeout(10000);
			// 9 is the id that the server later reports as having left.
			send(new HelloMessageToServer(9));
			in = new ObjectInputStream(s.getInputStream());
		}

		void send(Object o) throws IOException {
			out.writeObject(o);
			out.flush();
		}

		List<Object> burst() throws Exception {
			List<Object> l = new ArrayList<Object>();
			do {
				l.add(in.readObject());
			} while (!(l.get(l.size() - 1) instanceof BurstTerminator));
			return l;
		}
	}

	@After
	public void close() throws IOException {
		for (ServerSocket s : sockets) s.close();
	}

	static String names(List<Object> l) {
		StringBuilder b = new StringBuilder();
		for (Object o : l) b.append(o.getClass().getSimpleName()).append(' ');
		return b.toString().trim();
	}

	@Test
	public void clientGetsEntireStateThenLaterOpsInBursts() throws Exception {
		RemoteHRDServer server = server(true, events, sockets);
		Tile t1;
		synchronized (server.stateManager) {
			// Tile 1 is 4×2, with one unwarped rectangle and visibility set; it is reordered
			// behind link 3 and tile 2.
			t1 = server.stateManager.opCreateTile(1, 4, 2, 7);
			t1.opSetAff(10, 20, 40, 20, 0.5);
			t1.opCreateUnwarpedRect(new Rectangle(0, 0, 2, 1));
			t1.opSetVisibility(true);
			Tile t2 = server.stateManager.opCreateTile(2, 3, 3, 0);
			server.stateManager.opCreateLink(3, 0, Color.RED, t1.getTstandardRectToDESK(), t2.getTstandardRectToDESK());
			server.stateManager.opReorderTilesAndLinksById(new int[] { 3, 2, 1 });
			Cursor c = server.stateManager.opCreateCursor(5);
			c.opSetCursorOptions(Color.BLUE, Cursor.DISPLAYTYPE_SHAPE);
			c.opCursorPos(7, 8, true);
			c.opCursorShape(new Cursor.CursorShapePolygons(new byte[4], null, new short[] { 1 }, null));
			server.endOfUpdateFrame();
		}
		FakeClient f = new FakeClient();
		List<Object> b = f.burst();
		// Elements come in the order set by opReorderTilesAndLinksById: link 3, then tile 2, then
		// tile 1, each with its own state. The cursor follows, and the reorder itself comes last.
		assertEquals("OpCreateLink OpCreateTile OpSetTileAff OpUpdateTileContents OpSetTileVisibility "
				+ "OpCreateTile OpSetTileAff OpUpdateTileContents OpCreateUnwarpedRect OpSetTileVisibility "
				+ "OpCreateCursor OpSetCursorOptions OpCursorPos OpCursorShape OpReorderTilesAndLinks BurstTerminator", names(b));
		assertEquals(0.5, ((OpSetTileAff) b.get(6)).thetaClockwise, 0);
		// (3,1) is the last pixel of the 4×2 tile 1, so the contents arrived painted in colour 1.
		assertEquals(1, ((OpUpdateTileContents) b.get(7)).reconstructBufferedImage().getRGB(3, 1) & 0xffffff);
		assertEquals(new Rectangle(0, 0, 2, 1), ((OpCreateUnwarpedRect) b.get(8)).r);
		assertTrue(((OpSetTileVisibility) b.get(9)).v);
		assertEquals(Color.BLUE, ((OpSetCursorOptions) b.get(11)).col);
		assertEquals(8, ((OpCursorPos) b.get(12)).DESKy, 0);
		assertArrayEquals(new int[] { 3, 2, 1 }, ((OpReorderTilesAndLinks) b.get(14)).elOrder);

		synchronized (server.stateManager) {
			t1.opSetAff(1, 2, 3, 4, 0);
			t1.opSetVisibility(false);
			server.endOfUpdateFrame();
		}
		// After the first burst, only the changes are sent.
		assertEquals("OpSetTileAff OpSetTileVisibility BurstTerminator", names(f.burst()));
	}

	@Test
	public void clientPullCoalescesUntilReadyAndClientLeaving() throws Exception {
		RemoteHRDServer server = server(false, events, sockets);
		Tile t;
		synchronized (server.stateManager) {
			t = server.stateManager.opCreateTile(1, 60, 60, 0);
		}
		FakeClient f = new FakeClient();
		// The initial full-state burst is read and discarded.
		f.burst();
		// Three update frames pass without Ready, so in pull mode nothing is sent yet.
		for (int x = 1; x <= 3; x++) {
			synchronized (server.stateManager) {
				t.opSetAff(x, 0, 1, 1, 0);
				if (x == 2) { // a small update after a large one of the same tile comes after it
					t.opRepaintUnbacked(new Rectangle(0, 0, 60, 60), 0);
					t.opRepaintUnbacked(new Rectangle(0, 0, 2, 2), 0);
				}
				server.endOfUpdateFrame();
			}
		}
		f.send(new Ready());
		List<Object> b = f.burst();
		// After Ready, one burst carries both content updates but only the last affine, with x =
		// 3.
		assertEquals("OpUpdateTileContents OpUpdateTileContents OpSetTileAff BurstTerminator", names(b));
		// Width 2 identifies the small update, which comes second.
		assertEquals(2, ((OpUpdateTileContents) b.get(1)).r.width);
		assertEquals(3, ((OpSetTileAff) b.get(2)).DESKcentreX, 0);

		f.s.close();
		// Closing the socket makes the server report the Hello id 9 as having left.
		assertEquals("left 9", events.poll(10, TimeUnit.SECONDS));
		synchronized (server.stateManager) { // the server goes on without it
			t.opSetAff(4, 0, 1, 1, 0);
			server.endOfUpdateFrame();
		}
	}

	@Test
	public void inputFromClientsAndInputSourcesReachesTheCallbacks() throws Exception {
		server(true, events, sockets);
		FakeClient f = new FakeClient();
		f.burst();
		f.send(new KeyboardInput(9, 0, 'a', 65, 0, KeyboardInput.MESSAGE_TYPE_TYPED));
		f.send("other");
		assertEquals(65, ((KeyboardInput) events.poll(10, TimeUnit.SECONDS)).keyCode);
		assertEquals("other", events.poll(10, TimeUnit.SECONDS));
		f.send(new Date(0)); // not a class of the protocol: refused, and the client is closed
		assertEquals("left 9", events.poll(10, TimeUnit.SECONDS));
		// The input-source socket also refuses a Date: the server closes the connection, so read
		// returns -1.
		Socket other = new Socket("localhost", sockets.get(1).getLocalPort());
		other.setSoTimeout(10000);
		ObjectOutputStream o = new ObjectOutputStream(other.getOutputStream());
		o.writeObject(new Date(0));
		o.flush();
		assertEquals(-1, other.getInputStream().read());

		Properties p = new Properties(); // the samples at the project's root
		p.setProperty("pen_file", "pen-input.txt");
		p.setProperty("shape_file", "shape-input.txt");
		final RunInputSource source = new RunInputSource("localhost", sockets.get(1).getLocalPort(),
				new LinkedList<PointInputDevice>(Arrays.asList(new FilePointInputDevice(2, "pen_", p))),
				new FileShapeInputDevice(2, "shape_", p), 20);
		// The thread is a daemon, so an input loop that never returns cannot keep the JVM alive.
		Thread th = new Thread() {
			public void run() { source.doInputLoop(); }
		};
		th.setDaemon(true);
		th.start();
		PointInputDeviceState s1 = (PointInputDeviceState) events.poll(10, TimeUnit.SECONDS);
		// The expected values come from the sample pen file: client 2, x 300 and no buttons.
		assertEquals(Arrays.asList(2, 300.0, 0), Arrays.asList(s1.clientId, s1.DESKx, s1.buttons));
		assertEquals(4, ((ShapeInputDeviceState) events.poll(10, TimeUnit.SECONDS)).polygons.nPointsForPolygons[0]);
		assertEquals(1, ((PointInputDeviceState) events.poll(10, TimeUnit.SECONDS)).buttons);
	}
}
