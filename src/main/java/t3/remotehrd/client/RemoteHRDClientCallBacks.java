/*
 * Hooks an application supplies to a RemoteHRDClient, called from the renderer's callbacks.
 * Together they cover server messages that are not state ops, per-frame work, shutdown, local
 * input, mouse events and overlay painting.
 */
package t3.remotehrd.client;

import java.awt.event.MouseEvent;

import javax.media.opengl.GL;

import t3.hrd.input.KeyboardInput;
import t3.hrd.input.PointInputDeviceState;
import t3.hrd.renderer.Projector;

public interface RemoteHRDClientCallBacks {
    /**
     * Receives, in burst order, each object from the server that is not a known state op.
     */
    void remoteClientCallBack_receivedMessageFromServer(Object o);
    void remoteClientCallBack_oncePerFrame();
    void remoteClientCallBack_closingAfterWindowsClosed();
    
    /**
     * Returning true sends this input to the server; false keeps it on the client.
     */
    boolean remoteClientCallBack_keyboardInput(KeyboardInput k);
    boolean remoteClientCallBack_pointInputDeviceStateChanged(PointInputDeviceState pids);
    
    // Mouse events on the projector windows.
    void remoteClientCallBack_mouseClicked(MouseEvent e, Projector p);
    void remoteClientCallBack_mouseEntered(MouseEvent e, Projector p);
    void remoteClientCallBack_mouseExited(MouseEvent e, Projector p);
    void remoteClientCallBack_mousePressed(MouseEvent e, Projector p);
    void remoteClientCallBack_mouseReleased(MouseEvent e, Projector p);
    void remoteClientCallBack_mouseMoved(MouseEvent e, Projector p);
    void remoteClientCallBack_mouseDragged(MouseEvent e, Projector p);
    
    /**
     * Asked per projector whether the overlay must be painted again.
     */
    boolean remoteClientCallBack_needToRepaintOverlay(Projector p);
    void remoteClientCallBack_oglPaintOverlay(GL gl, Projector p);
}
