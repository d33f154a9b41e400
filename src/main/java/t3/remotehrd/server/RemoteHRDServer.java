package t3.remotehrd.server;

import java.io.IOException;
import java.net.ServerSocket;

import t3.hrd.state.StateManager;

/**
 * SKELETON - to be filled in.
 */
public class RemoteHRDServer {
	private static final String TODO = "skeleton";

	/** unbacked tiles; every op is mirrored to the linked-in clients */
	public final StateManager stateManager;
	public final RemoteHRDServerCallBacks callBacks;

	/** Starts the threads that accept clients and input sources on the two sockets. */
	public RemoteHRDServer(ServerSocket forClients, ServerSocket forInputSources, boolean alwaysServerPush,
			RemoteHRDServerCallBacks callBacks) throws IOException {
		throw new UnsupportedOperationException(TODO);
	}

	/** Ends the current update frame for every linked-in client. */
	public void endOfUpdateFrame() { throw new UnsupportedOperationException(TODO); }

	void sendEntireStateToClientAndThenLinkIn(Client c) { throw new UnsupportedOperationException(TODO); }
	void receivedMessageFromClientOrInputSource(Object msg) { throw new UnsupportedOperationException(TODO); }
	void clientHasStopped(Client c) { throw new UnsupportedOperationException(TODO); }
}
