/*
 * A serializable message with one immutable field; toString appends the id to Object's default
 * text for logging.
 */
package t3.remotehrd.protocol;

import java.io.Serializable;

/**
 * A client's first message, which carries its id.
 */
public class HelloMessageToServer implements Serializable {
	static private final long serialVersionUID = 1L;

	public final int clientId;

	public HelloMessageToServer(int clientId) {
		this.clientId = clientId;
	}

	@Override
	public String toString() {
		return super.toString() + " clientId=" + clientId;
	}
}
