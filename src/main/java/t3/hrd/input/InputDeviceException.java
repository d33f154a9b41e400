/*
 * Checked exception for failed device reads; HRDRenderer's polling wraps it in a RuntimeException,
 * which ends its frame loop.
 */
package t3.hrd.input;

/**
 * Thrown when an input device cannot be read.
 */
@SuppressWarnings("serial")
public class InputDeviceException extends Exception {

	public InputDeviceException(String s) {
		super(s);
	}

	public InputDeviceException(String s, Throwable cause) {
		super(s, cause);
	}
}
