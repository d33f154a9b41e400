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
	
	public NonBlockingObjectSender(boolean nonblocking, ObjectOutputStream obos, OnThrowable ot) {
		this.obos = obos;
		this.nonblocking = nonblocking;
		this.ot = ot;
		this.queue = new LinkedBlockingQueue<Serializable>(1000);
		if (nonblocking) {
			senderThread.setPriority(Thread.MAX_PRIORITY);
			senderThread.start();
		}
	}
	
	// returns immediately if nonblocking, else sends with blocking send
	public void sendAndFlushIfBTNonBlocking(Serializable s) {
		 if (nonblocking) {
			 queue.add(s);
		 } else {
			 long t1 = System.currentTimeMillis();
			 actuallySynchronouslySendAndFlushIfBT(s);
			 System.out.println("Sending took "+(System.currentTimeMillis()-t1));
		 }
	}
	
	private final Thread senderThread = new Thread() {
		public void run() {
			try {
				while(true) {				
						final Serializable s = queue.take();
						actuallySynchronouslySendAndFlushIfBT(s);					
				}				
			} catch (Throwable t) {
				ot.hasThrown(t);
			}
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
			ot.hasThrown(t);
		}
	}
}
