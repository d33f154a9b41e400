/*
 * Connects a real RemoteHRDClient to a server built by RemoteHRDServerTest and checks both
 * directions. Tiles made on the server appear in the client's state manager, and input given to
 * the client's renderer reaches the server's callbacks. Leaving is reported when the client
 * closes.
 */
package t3.remotehrd.client;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.*;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import t3.hrd.input.*;
import t3.hrd.renderer.BlendOptions;
import t3.hrd.renderer.HRDRendererTest;
import t3.hrd.state.StateManager;
import t3.hrd.state.Tile;
import t3.remotehrd.server.RemoteHRDServer;
import t3.remotehrd.server.RemoteHRDServerTest;

/** Opens a projector window: needs a display (Xvfb). */
public class RemoteHRDClientTest {

	static RemoteHRDClient client(int port) throws Exception {
		// 7 is the client id that the server later reports as having left.
		return new RemoteHRDClient(7, Collections.singletonList(HRDRendererTest.config(0)), new Socket("localhost", port),
				new RunRemoteHRDClient.PlainCallBacks(), new LinkedList<PointInputDevice>(), null, false, false,
				new BlendOptions(0, false, null));
	}

	/** waits until the client's tile 1 is centred at x */
	static Tile tileAt(StateManager sm, double x) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			// The lookup is done under the state manager's lock, and it throws
			// IllegalArgumentException until the tile exists.
			synchronized (sm) {
				try {
					Tile t = sm.getTileByIdForOp(1);
					// Exact comparison works because the expected centres are the exact values set
					// on the server.
					if (t.getDESKcentreX() == x) return t;
				} catch (IllegalArgumentException e) {
					// not there yet
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("tile 1 not mirrored at x=" + x);
	}

	@Test
	public void clientMirrorsTheServerAndSendsInputBack() throws Exception {
		final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
		List<ServerSocket> sockets = new ArrayList<ServerSocket>();
		RemoteHRDServer server = RemoteHRDServerTest.server(true, events, sockets);
		Tile t;
		synchronized (server.stateManager) {
			// Tile 1 is 8×4, and the server's callback paints tile n in colour n.
			t = server.stateManager.opCreateTile(1, 8, 4, 0);
			t.opSetAff(100, 100, 80, 40, 0);
			t.opSetVisibility(true);
			server.endOfUpdateFrame();
		}
		final RemoteHRDClient c = client(sockets.get(0).getLocalPort());
		Thread loop = new Thread() {
			public void run() { c.doRenderLoop(); }
		};
		loop.start();
		Tile ct = tileAt(c.hrdRenderer.stateManager, 100);
		assertTrue(ct.isVisible());
		// (7,3) is the tile's last pixel, so the whole tile arrived painted in colour 1.
		assertEquals(1, ct.getImageForReadingOnlyNoPainting().getRGB(7, 3) & 0xffffff);

		synchronized (server.stateManager) { // a later burst, in server push (the client sends Ready anyway)
			t.opSetAff(200, 100, 80, 40, 0);
			server.endOfUpdateFrame();
		}
		tileAt(c.hrdRenderer.stateManager, 200);

		// Input from the client's renderer travels back to the server and lands in events.
		c.hrdRenderer.callBacks.callback_pointInputDeviceStateChanged(new PointInputDeviceState(7, 0, 0, true, 5, 6, 1, null), null);
		PointInputDeviceState s = (PointInputDeviceState) events.poll(10, TimeUnit.SECONDS);
		assertEquals(5, s.DESKx, 0);
		c.hrdRenderer.requestClose();
		loop.join(10000);
		c.socket.close();
		// After the render loop ends and the socket closes, the server reports that client 7 left.
		assertEquals("left 7", events.poll(10, TimeUnit.SECONDS));
		sockets.get(0).close();
		sockets.get(1).close();
	}
}
