/*
 * Connects the renderer's callbacks to a RemoteHRDClient. Keyboard and point input are first
 * offered to the client's callbacks and sent to the server only when they return true, while shape
 * input is always sent. Mouse and overlay events pass straight through. Once per frame, complete
 * objects waiting on the socket are read into receivedMessagesInThisBurst, which can build up over
 * several frames until a BurstTerminator arrives. The whole burst is then acknowledged with Ready
 * and applied op by op to the renderer's StateManager; any object that is not a known op goes to
 * the client's callback.
 */
package t3.remotehrd.client;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.opengl.GL;

import t3.hrd.input.KeyboardInput;
import t3.hrd.input.PointInputDeviceState;
import t3.hrd.input.ShapeInputDeviceState;
import t3.hrd.renderer.HRDRendererCallBacks;
import t3.hrd.renderer.Projector;
import t3.hrd.state.ScaRotTraTransformImmutable;
import t3.hrd.state.StateManager;
import t3.hrd.util.FPSTimer;
import t3.remotehrd.protocol.BurstTerminator;
import t3.remotehrd.protocol.OpCreateCursor;
import t3.remotehrd.protocol.OpCreateLink;
import t3.remotehrd.protocol.OpCreateTile;
import t3.remotehrd.protocol.OpCreateUnwarpedRect;
import t3.remotehrd.protocol.OpCursorPos;
import t3.remotehrd.protocol.OpCursorShape;
import t3.remotehrd.protocol.OpDestroyCursor;
import t3.remotehrd.protocol.OpDestroyLink;
import t3.remotehrd.protocol.OpDestroyTile;
import t3.remotehrd.protocol.OpDestroyUnwarpedRect;
import t3.remotehrd.protocol.OpDestroyUnwarpedRects;
import t3.remotehrd.protocol.OpLogMessage;
import t3.remotehrd.protocol.OpReorderTilesAndLinks;
import t3.remotehrd.protocol.OpSetCursorOptions;
import t3.remotehrd.protocol.OpSetLinkAff;
import t3.remotehrd.protocol.OpSetTileAff;
import t3.remotehrd.protocol.OpSetTileVisibility;
import t3.remotehrd.protocol.OpUpdateTileContents;
import t3.remotehrd.protocol.OpUpdateTileContentsByCopyingFromOtherTile;
import t3.remotehrd.protocol.Ready;

class HRDRendererCallbacksForRemoteHRDClient implements HRDRendererCallBacks {
    private static final Logger logger = Logger.getLogger("t3.remotehrd.client");
    
    public final RemoteHRDClient r;

    private static final int SIMULATE_DELAY_MS_OR_ZERO = 0;
    /**
     * Holds messages that have been read but not yet applied, kept across frames until a
     * BurstTerminator completes the burst.
     */
    private final List<Object> receivedMessagesInThisBurst = new LinkedList<Object>();
    
    /**
     * Counts bursts that carry more than a lone cursor position.
     */
    private final FPSTimer fpsTimer = new FPSTimer("NWK UPDATE RATE per sec = ",
            "", 100000.0, 0.3, 2000L, 8000L);
    // Measures the rate at which cursor shape updates arrive.
    private final FPSTimer fpsShapeTimer = new FPSTimer("Hand shape output rate = ",
            "", 100000.0, 0.3, 2000L, 8000L);
    
    HRDRendererCallbacksForRemoteHRDClient(RemoteHRDClient r) {
        this.r = r;
    }

    public void callback_keyboardInput(KeyboardInput k, Object client) {
        // The client's callback decides whether this input is forwarded; false keeps it local.
        if (r.callBacks.remoteClientCallBack_keyboardInput(k))
            r.sendMessageToServer(k);
    }

    public void callback_pointInputDeviceStateChanged(PointInputDeviceState pids, Object client) {
        if (r.callBacks.remoteClientCallBack_pointInputDeviceStateChanged(pids))
            r.sendMessageToServer(pids);
    }

    public void callback_shapeInputDeviceStateChanged(ShapeInputDeviceState sids, Object client) {
        // Shape input is never vetoed; it is always forwarded.
        r.sendMessageToServer(sids);
    } 
    
    public void callback_closingBeforeLastOGL() {
    }

    public void callback_closingAfterWindowsClosed() {
        r.callBacks.remoteClientCallBack_closingAfterWindowsClosed();
    }

    public void callback_mouseClicked(MouseEvent e, Projector p) {
        r.callBacks.remoteClientCallBack_mouseClicked(e, p);
    }

    public void callback_mouseEntered(MouseEvent e, Projector p) {
        r.callBacks.remoteClientCallBack_mouseEntered(e, p);
    }

    public void callback_mouseExited(MouseEvent e, Projector p) {
        r.callBacks.remoteClientCallBack_mouseExited(e, p);
    }

    public void callback_mousePressed(MouseEvent e, Projector p) {
        r.callBacks.remoteClientCallBack_mousePressed(e, p);
    }

    public void callback_mouseReleased(MouseEvent e, Projector p) {
        r.callBacks.remoteClientCallBack_mouseReleased(e, p);
    }

    public void callback_mouseMoved(MouseEvent e, Projector p) {
        r.callBacks.remoteClientCallBack_mouseMoved(e, p);
    }
    
    public void callback_mouseDragged(MouseEvent e, Projector p) {
        r.callBacks.remoteClientCallBack_mouseDragged(e, p);
    }
    
    public boolean callback_needToRepaintOverlay(Projector p) {
        return r.callBacks.remoteClientCallBack_needToRepaintOverlay(p);
    }
    
    public void callback_oglPaintOverlay(GL gl, Projector p) {
        r.callBacks.remoteClientCallBack_oglPaintOverlay(gl, p);
    }

    public void callback_oncePerFrame() {
       try {
            // Reading and applying happen while holding the state manager's monitor, so other code
            // synchronizing on it never sees a half-applied burst.
            synchronized(r.hrdRenderer.stateManager) {
                if (readInDataFromNetwork()) {
                    processBurst(r.hrdRenderer.stateManager);
                }
            }
          r.callBacks.remoteClientCallBack_oncePerFrame();
      } catch (Throwable e) {
          // Any failure, including stream and class-loading errors, escapes the frame callback as
          // an unchecked exception.
          throw new RuntimeException(e);
      }
    }

    /** Returns true if a burst has been read in. */
    private boolean readInDataFromNetwork() throws IOException, ClassNotFoundException {
        boolean burstTermReceived = false;
        // A read starts only when bytes are already buffered, so an idle frame does not block,
        // although readObject then waits for the whole object. Reading stops at the first
        // terminator, leaving the next burst's bytes on the stream for a later frame.
        while (r.bis.available() > 0 && !burstTermReceived) {
            Object lastMessageReceived = r.obis.readObject();
            burstTermReceived = burstTermReceived || lastMessageReceived instanceof BurstTerminator;
            
            logger.log(Level.FINE, "Received object from server: {0}", lastMessageReceived);

            receivedMessagesInThisBurst.add(lastMessageReceived);
        }
        return burstTermReceived;
    }
    
    /** Applies the messages of the burst that has been read in. */
    private void processBurst(StateManager sm) {
        // A burst of one is only the terminator and is neither counted nor acknowledged. A burst
        // of two that starts with a cursor position, such as [OpCursorPos, BurstTerminator], is
        // acknowledged but not counted.
        if (receivedMessagesInThisBurst.size() > 1) {
            if (!(receivedMessagesInThisBurst.size() == 2 &&
                    receivedMessagesInThisBurst.get(0) instanceof OpCursorPos)) {
                // We count as long as there was a non-cursor-position update
                fpsTimer.oneFrame();
            }
            // Ready is sent before the ops are applied.
            r.sendMessageToServer(new Ready());
            logger.fine("Sent ready message to server");
        }
        for (Object o : receivedMessagesInThisBurst) {
            logger.log(Level.FINE, "Processing object from server: {0}", o);
            
            if (o instanceof OpUpdateTileContents) {
                OpUpdateTileContents oo = (OpUpdateTileContents) o;
                // The image is rebuilt from the message and written at the rectangle's top-left
                // corner.
                BufferedImage img = oo.reconstructBufferedImage();
                sm.getTileByIdForOp(oo.elId).
                        opUpdateContents(oo.r.x, oo.r.y, img, oo.compressionHint);
            } else if (o instanceof OpUpdateTileContentsByCopyingFromOtherTile) {
                OpUpdateTileContentsByCopyingFromOtherTile oo = (OpUpdateTileContentsByCopyingFromOtherTile) o;
                // The source tile is looked up by its own id, and the w by h block at (sx,sy) goes
                // to (dx,dy) in the target tile.
                sm.getTileByIdForOp(oo.elId).
                        opUpdateContentsByCopyingFromOtherTile(oo.sx, oo.sy, oo.dx, oo.dy, oo.w, oo.h, sm.getTileByIdForOp(oo.sTileId));
            } else if (o instanceof OpSetTileAff) {
                OpSetTileAff oo = (OpSetTileAff) o;
                 sm.getTileByIdForOp(oo.elId).
                        opSetAff(oo.DESKcentreX, oo.DESKcentreY, oo.DESKwidth, oo.DESKheight, oo.thetaClockwise);
            } else if (o instanceof OpCreateTile) {
                OpCreateTile oo = (OpCreateTile) o;
                sm.opCreateTile(oo.elId, oo.w, oo.h, oo.flags);
            } else if (o instanceof OpDestroyTile) {
                OpDestroyTile oo = (OpDestroyTile) o;
                sm.opDestroyTile(sm.getTileByIdForOp(oo.elId));
            } else if (o instanceof OpSetTileVisibility) {
                OpSetTileVisibility oo = (OpSetTileVisibility) o;
                sm.getTileByIdForOp(oo.elId).opSetVisibility(oo.v);
            } else if (o instanceof OpCreateUnwarpedRect) {
                OpCreateUnwarpedRect oo = (OpCreateUnwarpedRect) o;
                sm.getTileByIdForOp(oo.elId).opCreateUnwarpedRect(oo.r);
            } else if (o instanceof OpDestroyUnwarpedRect) {
                // Not expected from the server.
                assert false;
            } else if (o instanceof OpDestroyUnwarpedRects) {
                OpDestroyUnwarpedRects oo = (OpDestroyUnwarpedRects) o;
                sm.getTileByIdForOp(oo.elId).opDestroyAllUnwarpedRectsIntersecting(oo.r);
            } else if (o instanceof OpCreateLink) {
                OpCreateLink oo = (OpCreateLink) o;
                // The link's two transforms arrive as raw values and are wrapped in immutable
                // transforms.
                sm.opCreateLink(oo.elId, oo.displayType, oo.color,
                        new ScaRotTraTransformImmutable(oo.ma), new ScaRotTraTransformImmutable(oo.mb));
            } else if (o instanceof OpSetLinkAff) {
                OpSetLinkAff oo = (OpSetLinkAff) o;
                sm.getLinkByIdForOp(oo.elId).
                        opSetAff(new ScaRotTraTransformImmutable(oo.ma), new ScaRotTraTransformImmutable(oo.mb));
            } else if (o instanceof OpDestroyLink) {
                OpDestroyLink oo = (OpDestroyLink) o;
                sm.opDestroyLink(sm.getLinkByIdForOp(oo.elId));
            } else if (o instanceof OpReorderTilesAndLinks) {
                OpReorderTilesAndLinks oo = (OpReorderTilesAndLinks) o;
                sm.opReorderTilesAndLinksById(oo.elOrder);
            } else if (o instanceof BurstTerminator) {
                // chomp
            } else if (o instanceof OpCreateCursor) {
                OpCreateCursor oo = (OpCreateCursor) o;
                sm.opCreateCursor(oo.cursorId);
            } else if (o instanceof OpDestroyCursor) {
                OpDestroyCursor oo = (OpDestroyCursor) o;
                sm.opDestroyCursor(sm.getCursorByIdForOp(oo.cursorId));
            } else if (o instanceof OpCursorPos) {
                OpCursorPos oo = (OpCursorPos) o;
                sm.getCursorByIdForOp(oo.cursorId).opCursorPos(oo.DESKx, oo.DESKy, oo.visible);
            } else if (o instanceof OpCursorShape) {
                OpCursorShape oo = (OpCursorShape) o;
                fpsShapeTimer.oneFrame();
                sm.getCursorByIdForOp(oo.cursorId).opCursorShape(oo.polygonsForShapeCursor);
            } else if (o instanceof OpSetCursorOptions) {
                OpSetCursorOptions oo = (OpSetCursorOptions) o;
                sm.getCursorByIdForOp(oo.cursorId).opSetCursorOptions(oo.col, oo.displayType);
            } else if (o instanceof OpLogMessage) {
                OpLogMessage oo = (OpLogMessage) o;
                sm.opLogMessage(oo.message);
            } else {
                // Objects that are not state ops, such as application messages, go to the client
                // in burst order.
                r.callBacks.remoteClientCallBack_receivedMessageFromServer(o);
            }
        }   
        // The list is emptied only after every message has been applied, so the next burst starts
        // clean.
        receivedMessagesInThisBurst.clear();
    }
   
}
