/*
 * Interface the server's owner implements to receive input, messages the server does not
 * recognise, and requests to paint unbacked tiles. Repaint requests come through the state
 * manager's listener, on whichever thread performs the op.
 */
package t3.remotehrd.server;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import t3.hrd.input.KeyboardInput;
import t3.hrd.input.PointInputDeviceState;
import t3.hrd.input.ShapeInputDeviceState;
import t3.hrd.state.Tile;

/**
 * What a RemoteHRDServer hands on to the program that runs it. Input callbacks come from the
 * receiving threads of clients and input sources.
 */
public interface RemoteHRDServerCallBacks {
	public void remoteServerCallBack_clientLeft(int clientId);
	/**
	 * Each input kind has its own method; the server tests for PointInputDeviceState, then
	 * ShapeInputDeviceState, then KeyboardInput, and passes anything else to receivedOtherMessage.
	 */
	public void remoteServerCallBack_pointInputDeviceStateChanged(PointInputDeviceState pids);
	public void remoteServerCallBack_shapeInputDeviceStateChanged(ShapeInputDeviceState sids);
	public void remoteServerCallBack_keyboardInput(KeyboardInput k);
	/** any other message from a client or input source */
	public void remoteServerCallBack_receivedOtherMessage(Object o);
	/** Paint region r of an (unbacked) tile into g, which paints the image update. */
	public void remoteServerCallBack_repaintUnbackedTile(Tile tile, Rectangle r, BufferedImage update, Graphics2D g);
}
