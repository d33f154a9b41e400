/*
 * Wraps one client's connection: the constructor blocks until the client's hello message arrives,
 * takes the client id from it and builds a NetworkSender on the socket's output stream. The
 * receiver thread runs only after startReceiverAndProcessorThread is called. It first has the
 * server send its entire state, then reads objects in a loop. Ready messages go to the sender as
 * flow control and all others go to the server. A clean end of stream, a read failure or a send
 * failure all end in close, which runs its shutdown at most once under closingSynchronizer.
 */
package t3.remotehrd.server;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

import t3.remotehrd.protocol.HelloMessageToServer;
import t3.remotehrd.protocol.Ready;

public class Client {
	private ObjectInputStream ois;
	private NetworkSender networkSender;

	private Socket socket;
	private RemoteHRDServer server;

	/**
	 * Lock for closed, so the receiver thread and a failing send can both report errors while only
	 * one of them runs the shutdown.
	 */
	private Object closingSynchronizer = new Object();
	private boolean closed = false;

	public final int clientId;

	private final static Logger logger = Logger.getLogger("t3.remotehrd.server");

	Client(Socket s, RemoteHRDServer server, boolean alwaysServerPush) throws IOException {
		this.server = server;
		socket = s;
		ois = new ProtocolObjectInputStream(socket.getInputStream());
		
		/* read client's hello message, which carries its id */
		HelloMessageToServer helloMessage;		
		try {			
			helloMessage = (HelloMessageToServer)ois.readObject();
		} catch (ClassNotFoundException e) {
			// Only the message text of the ClassNotFoundException is kept, so callers handle a
			// single IOException type.
			throw new IOException(e.getMessage()); // this should never happen
		} 
		clientId = helloMessage.clientId;
		
		networkSender = new NetworkSender(socket.getOutputStream(),this, alwaysServerPush);
		// The thread field's initializer has already run before this constructor body, so the
		// thread exists here, though it has not been started.
		receiverAndProcessorThread.setPriority(Thread.MAX_PRIORITY);
	}

	/** Sends the entire state to the client, then receives and processes the client's messages */
	private Thread receiverAndProcessorThread = new Thread("Client's receiver and processor thread") {

		public void run() {
			Object msg;

			logger.info("Connected to client " + socket + " as " + Client.this);
			try {
				logger.fine("Sending entire state to client.");				
				// Runs before the read loop, so no client message is processed until the state has
				// been sent.
				server.sendEntireStateToClientAndThenLinkIn(Client.this);
				logger.fine("Sent state.");				

				while(true) {
					msg = ois.readObject();
					logger.fine("Received message from client: " + msg);
					if (msg instanceof Ready) {
						networkSender.receivedClientReadyMessage();
					}
					else {
						server.receivedMessageFromClientOrInputSource(msg);
					}
				}
			}
			catch (EOFException e) {
				// End of stream means the client closed its side, so the connection is closed
				// without error logging.
				close();
			}
			catch (Throwable e) {
				errorWithThisClient(e);
			}
		}
	};

	public void errorWithThisClient(Throwable e) {
		synchronized(closingSynchronizer) {
			if (!closed) { // don't do anything if already closed -- avoids a lot of logging
				// A reset connection counts as the client leaving: it is logged at INFO without a
				// stack trace, and the connection is still closed.
				if (e instanceof SocketException && e.getMessage().equals("Connection reset")) {
					if (logger != null) {
						logger.log(Level.INFO, "Client terminated connection " + this);
					}
				} else {
					if (logger != null) {
						logger.log(Level.SEVERE, "Caught exception and about to close client ", e);
					}
					e.printStackTrace();
				}
				close();
			}
		}
	}
	
	/**
	 * Closing the socket makes a read blocked in the receiver thread fail, and its
	 * errorWithThisClient call then finds closed set and does nothing. clientHasStopped runs
	 * before closed is set. The clientLeft callback comes last, after the socket is closed.
	 */
	public void close() {
		try {
			synchronized(closingSynchronizer) {
				if (!closed) {					
					server.clientHasStopped(this);
					closed = true;
					if (!socket.isClosed()) {
						socket.close();
					}
					server.callBacks.remoteServerCallBack_clientLeft(clientId);
					logger.info("Closed connection to client " + this);	
				}
			}			
		} catch (Throwable e) {
			// Any failure during shutdown is passed on as fatal, not rethrown.
			server.stateManager.fatalError(e);
		}
	}

	void addToSendQueue(Serializable msg) {
		logger.log(Level.FINE,"Adding message to client's send queue: {0}",msg);
		networkSender.addToSendQueue(msg);
	}
	
	boolean isClosed() {
		return closed;
	}

	void endOfUpdateFrame() {
		networkSender.endOfUpdateFrame();
	}

	void startReceiverAndProcessorThread() {
		receiverAndProcessorThread.start();
	}
}
