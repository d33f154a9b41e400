/*
 * Carries no data; only its type matters to the receiver.
 */
package t3.remotehrd.protocol;

import java.io.Serializable;

/**
 * Sent by a client that has applied a burst and is ready for the next (client-pull mode).
 */
public class Ready implements Serializable {
	static private final long serialVersionUID = 1L;
}
