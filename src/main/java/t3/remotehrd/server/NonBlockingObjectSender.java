/*
 * Writes objects to an object stream, either at once on the caller's thread or through a queue of
 * at most 1000 entries drained by a top-priority thread started in the constructor. As in
 * NetworkSender, the stream is reset before each BurstTerminator and flushed after it. The first
 * failed write sets senderStopped and reports the failure through OnThrowable. The thread then
 * exits, and later queued sends are dropped.
 */
package t3.remotehrd.server;

import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.LinkedBlockingQueue;

import t3.remotehrd.protocol.BurstTerminator;

public class NonBlockingObjectSender {	
	
	public interface OnThrowable {
		void hasThrown(Throwable t);
	}
	
	private final ObjectOutputStream obos;
	
	private final LinkedBlockingQueue<Serializable> queue;
	
	private final OnThrowable ot;
	
	private final boolean nonblocking;
	
	/** set once a send has failed; the sender thread then ends */
	private volatile boolean senderStopped = false;
	
	public NonBlockingObjectSender(boolean nonblocking, ObjectOutputStream obos, OnThrowable ot) {
		this.obos = obos;
		this.nonblocking = nonblocking;
		this.ot = ot;
		// Capacity 1000: a caller's put waits while 1000 objects are waiting.
		this.queue = new LinkedBlockingQueue<Serializable>(1000);
		if (nonblocking) {
			senderThread.setPriority(Thread.MAX_PRIORITY);
			// Started only in nonblocking mode; in blocking mode the queue stays empty and is only
			// read for its size in the log line.
			senderThread.start();
		}
	}
	
	// queues s if nonblocking (waiting while the queue is full; dropped once the sender has stopped), else sends with blocking send
	public void sendAndFlushIfBTNonBlocking(Serializable s) {
		 if (nonblocking) {
			 try {
				 if (!senderStopped) {
					 // Waits while the queue is full; an interrupt during the wait is reported
					 // through ot.
					 queue.put(s);
				 }
			 } catch (InterruptedException e) {
				 ot.hasThrown(e);
			 }
		 } else {
			 long t1 = System.currentTimeMillis();
			 actuallySynchronouslySendAndFlushIfBT(s);
			 System.out.println("Sending took "+(System.currentTimeMillis()-t1));
		 }
	}
	
	private final Thread senderThread = new Thread() {
		public void run() {
			try {
				while(!senderStopped) {				
						final Serializable s = queue.take();
						actuallySynchronouslySendAndFlushIfBT(s);					
				}				
			} catch (Throwable t) {
				ot.hasThrown(t);
			}
			// Runs after the loop ends, whether by failure or by the stop flag.
			queue.clear(); // frees a caller waiting on a full queue
		}		
	};
	
	/** writes s, resetting the stream before and flushing it after a burst terminator */
	private final void actuallySynchronouslySendAndFlushIfBT(Serializable s) {
		 try {			 		 			
			if (s instanceof BurstTerminator) {
				obos.reset();
			 }
			System.out.println("Writing "+s+" num in queue="+queue.size());
			obos.writeObject(s);
			if (s instanceof BurstTerminator) {				
				obos.flush();
			 }
		 } catch (Throwable t) {
			// Set before the callback, so the loop stops and later sends are dropped.
			senderStopped = true;
			ot.hasThrown(t);
		}
	}
}
