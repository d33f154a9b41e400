// A small remote HRD server (see README). Run from the project's root:
//   java -cp target/classes:$(cat target/cp.txt) examples/RemoteServerExample.java push|pull
// then start a render client (client.properties) and an input source (inputsource.properties).
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.net.ServerSocket;

import t3.hrd.input.KeyboardInput;
import t3.hrd.input.PointInputDeviceState;
import t3.hrd.input.ShapeInputDeviceState;
import t3.hrd.state.Cursor;
import t3.hrd.state.Link;
import t3.hrd.state.StateManager;
import t3.hrd.state.Tile;
import t3.remotehrd.protocol.OpUpdateTileContents;
import t3.remotehrd.server.RemoteHRDServer;
import t3.remotehrd.server.RemoteHRDServerCallBacks;

public class RemoteServerExample implements RemoteHRDServerCallBacks {

	/**
	 * Each callback only prints what arrived; none of them changes the desk state.
	 */
	public void remoteServerCallBack_clientLeft(int clientId) { System.out.println("client left: " + clientId); }
	public void remoteServerCallBack_pointInputDeviceStateChanged(PointInputDeviceState s) { System.out.println("pen: " + s); }
	public void remoteServerCallBack_shapeInputDeviceStateChanged(ShapeInputDeviceState s) {
		// Polygons are counted by the length of their bounding-box array.
		System.out.println("shape: " + s.polygons.rDESKboundingBoxes.length + " polygon(s) from client " + s.clientId);
	}
	public void remoteServerCallBack_keyboardInput(KeyboardInput k) { System.out.println("key: " + k); }
	public void remoteServerCallBack_receivedOtherMessage(Object o) { System.out.println("other: " + o); }

	/** tile 1 is blue with a white frame, the others orange (this example repaints whole tiles only) */
	public void remoteServerCallBack_repaintUnbackedTile(Tile tile, Rectangle r, BufferedImage update, Graphics2D g) {
		// Element id 1 is t1 from main; t2 has id 2 and so comes out orange.
		g.setColor(tile.elementId == 1 ? Color.BLUE : Color.ORANGE);
		g.fillRect(0, 0, tile.getWidth(), tile.getHeight());
		g.setColor(Color.WHITE);
		// The frame is drawn on every tile: on a 200 x 150 tile it spans x 4 to 195 and y 4 to
		// 145, four pixels in from each edge.
		g.drawRect(4, 4, tile.getWidth() - 9, tile.getHeight() - 9);
	}

	public static void main(String[] args) throws Exception {
		// Push mode is on only when the first argument is exactly "push"; no argument or any other
		// word gives false.
		RemoteHRDServer server = new RemoteHRDServer(new ServerSocket(2000), new ServerSocket(2001),
				args.length > 0 && args[0].equals("push"), new RemoteServerExample());
		StateManager sm = server.stateManager;
		Tile t1, t2;
		Cursor c;
		// Every batch of ops runs while holding the StateManager's monitor and ends with
		// endOfUpdateFrame, in the setup and in each loop pass alike.
		synchronized (sm) {
			t1 = sm.opCreateTile(1, 200, 150, 0);
			// Each tile gets one full-size repaint request before it is made visible; t1's asks
			// for RLE compression, t2's for none.
			t1.opRepaintUnbacked(new Rectangle(0, 0, 200, 150), OpUpdateTileContents.COMPRESSION_HINT_RLE);
			t1.opSetAff(300, 300, 200, 150, 0);
			t1.opSetVisibility(true);
			t2 = sm.opCreateTile(2, 100, 100, 0);
			t2.opRepaintUnbacked(new Rectangle(0, 0, 100, 100), OpUpdateTileContents.COMPRESSION_HINT_NONE);
			t2.opSetAff(800, 400, 100, 100, 0.3);
			t2.opSetVisibility(true);
			// The link's ends are taken from the tiles' rects at this moment, so they have to be
			// set again whenever a tile moves, as the loop does.
			sm.opCreateLink(3, Link.DISPLAYTYPE_NORMAL, Color.GREEN, t1.getTstandardRectToDESK(), t2.getTstandardRectToDESK());
			c = sm.opCreateCursor(1);
			c.opSetCursorOptions(Color.RED, Cursor.DISPLAYTYPE_TRAIL);
			server.endOfUpdateFrame();
		}
		System.out.println("Serving render clients on 2000 and input sources on 2001");
		for (int i = 0;; i++) {
			Thread.sleep(1000);
			synchronized (sm) {
				// i % 20 walks x from 300 to 680 in steps of 20 and the last argument below from 0
				// to 0.95, then jumps back; at i = 27, x is 440 and the last argument 0.35.
				double x = 300 + 20 * (i % 20);
				t1.opSetAff(x, 300, 200, 150, 0.05 * (i % 20));
				sm.getLinkByIdForOp(3).opSetAff(t1.getTstandardRectToDESK(), t2.getTstandardRectToDESK());
				// The cursor follows t1's x at a fixed y of 200.
				c.opCursorPos(x, 200, true);
				server.endOfUpdateFrame();
			}
		}
	}
}
