/*
 * Carries no data; its arrival alone marks the end of a burst.
 */
package t3.remotehrd.protocol;

import java.io.Serializable;

/**
 * Ends a burst of messages: the receiver applies what it has read up to here.
 */
public class BurstTerminator implements Serializable {
	static private final long serialVersionUID = 1L;
}
