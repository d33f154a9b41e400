package t3.portfolios;

import java.io.IOException;
import java.net.ServerSocket;

import t3.remotehrd.server.RemoteHRDServer;

/**
 * SKELETON - to be filled in.
 */
public class PortfolioServer {
	private static final String TODO = "skeleton";

	public final RemoteHRDServer remoteHRDServer;
	public final Portfolio rootPortfolio;

	public PortfolioServer(ServerSocket forClients, ServerSocket forInputSources, boolean alwaysServerPush) throws IOException {
		throw new UnsupportedOperationException(TODO);
	}

	public void performActionAsynchronouslyByCurrentThread(Runnable r) { throw new UnsupportedOperationException(TODO); }
	public void sendLogMessageToAllClients(String message) { throw new UnsupportedOperationException(TODO); }
	public void fatalError(Throwable e) { throw new UnsupportedOperationException(TODO); }
}
