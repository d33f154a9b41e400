/*
 * Serializable message carrying one line of log text from the server's state manager to every
 * linked-in client.
 */
package t3.remotehrd.protocol;

import java.io.Serializable;

/**
 * Mirrors StateManager.opLogMessage.
 */
public class OpLogMessage implements Serializable {
	static private final long serialVersionUID = 1L;

	public final String message;

	public OpLogMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return super.toString() + " message=" + message;
	}
}
