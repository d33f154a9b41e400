/*
 * Sends server messages to one client in one of two modes. In server-push mode each message is
 * written at once, and endOfUpdateFrame closes the burst with a BurstTerminator and flushes. After
 * such a frame the sender switches to client-pull unless alwaysServerPush is set. In client-pull
 * mode a frame's messages are merged at frame end into per-id maps that keep only the newest
 * state, and the merged set goes out only when the client's Ready arrives. A Ready that finds
 * nothing merged switches back to server push. Every method locks this object, because the server
 * thread and the client's receiver thread both call in.
 */
package t3.remotehrd.server;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Logger;

import t3.remotehrd.protocol.BurstTerminator;
import t3.remotehrd.protocol.OpCursorPos;
import t3.remotehrd.protocol.OpCursorShape;
import t3.remotehrd.protocol.OpDestroyCursor;
import t3.remotehrd.protocol.OpDestroyLink;
import t3.remotehrd.protocol.OpDestroyTile;
import t3.remotehrd.protocol.OpSetLinkAff;
import t3.remotehrd.protocol.OpSetTileAff;
import t3.remotehrd.protocol.OpUpdateTileContents;

class NetworkSender {

	private ObjectOutputStream obos;

	/**
	 * Messages that are not merged, kept in arrival order: destroy operations, small tile updates
	 * for tiles with nothing queued, and unknown types.
	 */
	private List<Serializable> clientPullToSendOther = new LinkedList<Serializable>();
	/**
	 * Newest tile affine per element id; a later one replaces the earlier, so only the last
	 * reaches the client.
	 */
	private Map<Integer,OpSetTileAff> clientPullToSendOpSetTileAffByElId = new HashMap<Integer,OpSetTileAff>();
	private Map<Integer,OpSetLinkAff> clientPullToSendOpSetLinkAffByElId = new HashMap<Integer,OpSetLinkAff>();
	/**
	 * Per tile, its queued content updates in arrival order; large ones remove the queued updates
	 * they cover.
	 */
	private Map<Integer,List<OpUpdateTileContents>> clientPullToSendOpUpdateTileContentsByTileId = new HashMap<Integer,List<OpUpdateTileContents>>();
	/**
	 * Set when any frame's messages have been merged since the last pull send; it becomes that
	 * send's return value.
	 */
	boolean clientPullMessagesWaitingToBeSent;
	private Map<Integer,OpCursorPos> clientPullToSendOpCursorPosByCursorId = new HashMap<Integer,OpCursorPos>();
	private Map<Integer,OpCursorShape> clientPullToSendOpCursorShapeByCursorId = new HashMap<Integer,OpCursorShape>();
	/**
	 * Counts messages since the last frame end in either mode; in push mode zero means no
	 * terminator is written.
	 */
	private int numMessagesInCurrentUpdateFrame = 0;
	/**
	 * Messages of the frame in progress in client-pull mode, merged at frame end or written
	 * directly if a Ready switches back to push.
	 */
	private List<Serializable> clientPullMessagesInCurrentUpdateFrame = new LinkedList<Serializable>();
	/**
	 * Starts true, so the first frame goes out immediately.
	 */
	boolean serverPush = true;	

	private Client client;
	boolean alwaysServerPush;
	

	private final static Logger logger = Logger.getLogger("t3.remotehrd.server");

	NetworkSender(OutputStream os, Client client, boolean alwaysServerPush) {
		try {
			this.client = client;
			// Because of the buffer, written objects reach the socket only at flush, which happens
			// only after a BurstTerminator.
			obos = new ObjectOutputStream(new BufferedOutputStream(os));
			this.alwaysServerPush = alwaysServerPush;
			clientPullMessagesWaitingToBeSent = false;
		} catch (Throwable e) {
			// client is assigned first, so it can receive a failure from building the stream.
			this.client.errorWithThisClient(e);
		}
	}

	/** sends at once in server-push mode, otherwise buffers the message for the current update frame */
	synchronized void addToSendQueue(Serializable o) {		
		// Burst terminators are created only inside this class.
		assert !(o instanceof BurstTerminator);

		if (serverPush) {
			actuallyCompressSendAndFlushIfBT(o);
		} else {			
			clientPullMessagesInCurrentUpdateFrame.add(o);
		}

		numMessagesInCurrentUpdateFrame++;
	}
	
	synchronized void endOfUpdateFrame() {		

		if (!serverPush) {
			// add from clientPullMessagesInCurrentUpdateFrame into the various clientPull data structures
			for (Serializable o : clientPullMessagesInCurrentUpdateFrame) {
				// Set inside the loop, so an empty frame leaves the flag unchanged.
				clientPullMessagesWaitingToBeSent = true;
								
				if (o instanceof OpUpdateTileContents) {
					OpUpdateTileContents oo = (OpUpdateTileContents)o;
					List<OpUpdateTileContents> queuedUpdates = clientPullToSendOpUpdateTileContentsByTileId.get(oo.elId);
					// Area above 2500 counts as large: a 50x50 update has area 2500 and is small,
					// while a 51x50 update has area 2550 and is large.
					if (oo.r.height*oo.r.width > 2500) {
						// remove tile content updates already queued for this tile whose rectangles
						// are contained in this one
						if (queuedUpdates != null) {
							ListIterator<OpUpdateTileContents> i = queuedUpdates.listIterator();
							while(i.hasNext()) {
								if (oo.r.contains(i.next().r)) {
									i.remove();
									logger.fine("Removed subsumed tile content update.");
								}
							}
						} else {
							queuedUpdates = new LinkedList<OpUpdateTileContents>();
							clientPullToSendOpUpdateTileContentsByTileId.put(oo.elId, queuedUpdates);
						}
						queuedUpdates.add(oo);						
					} else if (queuedUpdates != null) {
						// small updates follow this tile's queued large ones, so they are not painted over
						queuedUpdates.add(oo);
					} else {
						// other small updates go into clientPullToSendOther
						clientPullToSendOther.add(o);
					}					
				} else if (o instanceof OpSetLinkAff) {
					OpSetLinkAff oo = (OpSetLinkAff)o;
					// Latest wins: an earlier queued affine for the same link is dropped.
					clientPullToSendOpSetLinkAffByElId.put(oo.elId, oo);
				} else if (o instanceof OpDestroyLink) {
					OpDestroyLink oo = (OpDestroyLink)o;
					// The pending affine of a destroyed link is dropped, and the destroy itself
					// keeps its order among the unmerged messages.
					clientPullToSendOpSetLinkAffByElId.remove(oo.elId);
					clientPullToSendOther.add(o);
				} else if (o instanceof OpSetTileAff) {
					OpSetTileAff oo = (OpSetTileAff)o;
					clientPullToSendOpSetTileAffByElId.put(oo.elId, oo);
				} else if (o instanceof OpDestroyTile) {
					OpDestroyTile oo = (OpDestroyTile)o;
					// A destroyed tile's queued content and affine updates are discarded so they
					// are never sent.
					clientPullToSendOpUpdateTileContentsByTileId.remove(oo.elId);
					clientPullToSendOpSetTileAffByElId.remove(oo.elId);
					clientPullToSendOther.add(o);
				} else if (o instanceof OpCursorPos) {
					OpCursorPos oo = (OpCursorPos)o;
					clientPullToSendOpCursorPosByCursorId.put(oo.cursorId, oo);
				} else if (o instanceof OpCursorShape) {
					OpCursorShape oo = (OpCursorShape)o;
					clientPullToSendOpCursorShapeByCursorId.put(oo.cursorId, oo);
				} else if (o instanceof OpDestroyCursor) {
					OpDestroyCursor oo = (OpDestroyCursor)o;
					clientPullToSendOpCursorPosByCursorId.remove(oo.cursorId);
					clientPullToSendOpCursorShapeByCursorId.remove(oo.cursorId);
					clientPullToSendOther.add(o);
				} else {
					clientPullToSendOther.add(o);
				}
			}
			// Cleared so the next frame starts empty.
			clientPullMessagesInCurrentUpdateFrame.clear();

		} else {
			// A frame with no messages writes no terminator and keeps push mode.
			if (numMessagesInCurrentUpdateFrame>0) {
				actuallyCompressSendAndFlushIfBT(new BurstTerminator());
				serverPush = alwaysServerPush; // after each update frame, switch to client-pull unless always server-push
			}
		}
		// Reset in both modes.
		numMessagesInCurrentUpdateFrame = 0;

	}
	
	/**
	 * Tile contents are compressed just before writing. Reset before each terminator clears the
	 * stream's record of objects already written, so objects sent after a burst are written in
	 * full again. Flushing only on the terminator sends a burst as one unit.
	 */
	private synchronized void actuallyCompressSendAndFlushIfBT(Serializable msg) {
		if (msg instanceof OpUpdateTileContents) {
			((OpUpdateTileContents)msg).compressIfRequired();                        
		}

		try {
			if (msg instanceof BurstTerminator) {
				obos.reset();
			}
			obos.writeObject(msg);
			if (msg instanceof BurstTerminator) {
				obos.flush();
			}
		} catch (IOException e) {
			// Write failures are not rethrown; the client handles them, and that ends with the
			// connection closed.
			client.errorWithThisClient(e);
		}

	}

	/** returns true if anything sent except BT */
	private synchronized boolean sendEverythingInClientPullBuffersAndBurstTerminatorAndClearQueue() {
		try {
			boolean result = clientPullMessagesWaitingToBeSent;

			for (Serializable msg : clientPullToSendOther) {
				actuallyCompressSendAndFlushIfBT(msg);
			}
			for (List<OpUpdateTileContents> msgs : clientPullToSendOpUpdateTileContentsByTileId.values()) {
				for (OpUpdateTileContents msg : msgs) {
					actuallyCompressSendAndFlushIfBT(msg);
				}
			}
			for (OpCursorPos msg : clientPullToSendOpCursorPosByCursorId.values()) {
				actuallyCompressSendAndFlushIfBT(msg);
			}
			for (OpCursorShape msg : clientPullToSendOpCursorShapeByCursorId.values()) {
				actuallyCompressSendAndFlushIfBT(msg);
			}
			for (OpSetTileAff msg : clientPullToSendOpSetTileAffByElId.values()) {
				actuallyCompressSendAndFlushIfBT(msg);
			}
			for (OpSetLinkAff msg : clientPullToSendOpSetLinkAffByElId.values()) {
				actuallyCompressSendAndFlushIfBT(msg);
			}

			actuallyCompressSendAndFlushIfBT(new BurstTerminator());

			// Buffers are cleared only after everything, terminator included, has been written.
			clientPullToSendOther.clear();
			clientPullToSendOpCursorPosByCursorId.clear();
			clientPullToSendOpCursorShapeByCursorId.clear();
			clientPullToSendOpSetTileAffByElId.clear();
			clientPullToSendOpSetLinkAffByElId.clear();
			clientPullToSendOpUpdateTileContentsByTileId.clear();
			clientPullMessagesWaitingToBeSent = false;

			return result;
		} catch (Throwable e) {
			client.errorWithThisClient(e);
			// A failure counts as nothing sent, so the caller switches to push mode.
			return false;
		}
	}

	/** called when we receive a Ready message from the client */
	synchronized void receivedClientReadyMessage() {
			if (alwaysServerPush) {
				return; // clients send Ready after every burst; there is nothing to pull
			}
			assert !serverPush;

			// switch to server push if nothing but the burst terminator was sent
			boolean anythingSentExceptBT = sendEverythingInClientPullBuffersAndBurstTerminatorAndClearQueue();
			
			// For example, a Ready arriving when no frame has been merged since the last send
			// writes only a terminator and returns false. Push mode resumes, and the current
			// frame's buffered messages are written now. They are already counted, so the next
			// endOfUpdateFrame writes their terminator and returns to pull mode.
			if (!anythingSentExceptBT) {
				serverPush = true;
				/* send in any accumulated messages in the meanwhile. will switch back to client-pull
				 * at next end of update frame. */
				for (Serializable o : clientPullMessagesInCurrentUpdateFrame) {
					actuallyCompressSendAndFlushIfBT(o);
				}
				clientPullMessagesInCurrentUpdateFrame.clear();        		
			}
	}       
}
