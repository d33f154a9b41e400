/*
 * Serializable, immutable record of one key event, tagged with the client and person it came from;
 * messageType holds one of the three MESSAGE_TYPE constants, and toString leaves out keyChar and
 * modifiers.
 */
package t3.hrd.input;

import java.io.Serializable;

/**
 * One key event from a client's projector window, as sent to the server.
 */
public class KeyboardInput implements Serializable {
	/**
	 * A fixed serial version keeps the serialized form readable on both ends as long as the fields
	 * stay the same.
	 */
	static private final long serialVersionUID = 1L;

	public static final int MESSAGE_TYPE_PRESSED = 0;
	public static final int MESSAGE_TYPE_TYPED = 1;
	public static final int MESSAGE_TYPE_RELEASED = 2;

	public final int clientId;
	public final int personId;
	public final char keyChar;
	public final int keyCode;
	/** extended modifiers of the AWT event, less the Alt masks (Alt selects the person) */
	public final int modifiers;
	public final int messageType;

	public KeyboardInput(int clientId, int personId, char keyChar, int keyCode, int modifiers, int messageType) {
		this.clientId = clientId;
		this.personId = personId;
		this.keyChar = keyChar;
		this.keyCode = keyCode;
		this.modifiers = modifiers;
		this.messageType = messageType;
	}

	@Override
	public String toString() {
		return super.toString() + " clientId=" + clientId + " personId=" + personId + " keyCode=" + keyCode
				+ " messageType=" + messageType;
	}
}
