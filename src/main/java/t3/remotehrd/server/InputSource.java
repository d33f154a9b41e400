/*
 * Receives objects from one input socket and forwards every one to the server, with no hello
 * message, no reply channel and no Ready handling. The constructor opens the object stream, and
 * the thread that reads from it starts only when startReceiverAndProcessorThread is called. End of
 * stream or any failure while reading closes the socket.
 */
package t3.remotehrd.server;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InputSource {

	private ObjectInputStream ois;

	private Socket socket;
	private RemoteHRDServer server;

	private final static Logger logger = Logger.getLogger("t3.remotehrd.server");

	InputSource(Socket s, RemoteHRDServer server) throws IOException {
		this.server = server;

		socket = s;
		ois = new ProtocolObjectInputStream(socket.getInputStream()); // do it in the main thread so this blocks till we can start getting objects

	}

	/** Receives the input source's messages and passes them to the server */
	private Thread receiverAndProcessorThread = new Thread("Input source's receiver and processor thread") {

		public void run() {
			Object msg;

			logger.info("Connected to input source " + socket + " as " + InputSource.this);
			try {				
				while(true) {
					msg = ois.readObject();
					logger.fine("Received message from input source: " + msg);

					server.receivedMessageFromClientOrInputSource(msg);
				}
			}
			catch (EOFException e) {
				// End of stream is a normal close, so nothing is logged as an error.
				close();
			}
			catch (Throwable e) {
				errorWithThisInputSource(e);
			}
		}
	};

	public void errorWithThisInputSource(Throwable e) {
		// A reset connection is logged at INFO without a stack trace, and the socket is closed
		// either way.
		if (e instanceof SocketException && e.getMessage().equals("Connection reset")) {
			if (logger != null) {
				logger.log(Level.INFO, "Inputsource terminated connection " + this);
			}
		} else {
			if (logger != null) {
				logger.log(Level.SEVERE, "Caught exception and about to close inputsource ", e);
			}
			e.printStackTrace();
		}
		close();
	}

	/**
	 * Synchronized, and checks isClosed, so repeated or concurrent calls close the socket once; a
	 * failure while closing is passed on as fatal.
	 */
	public synchronized void close() {
		try {
			if (!socket.isClosed()) {
				socket.close();
			}
		} catch (Throwable e) {
			server.stateManager.fatalError(e);
		}
	}

	void startReceiverAndProcessorThread() {
		receiverAndProcessorThread.start();
	}
}
