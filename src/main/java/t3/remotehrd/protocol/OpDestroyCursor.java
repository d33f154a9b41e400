/*
 * Serializable message telling a render client to remove the cursor with the given id; it carries
 * nothing else.
 */
package t3.remotehrd.protocol;

import java.io.Serializable;

/**
 * Mirrors StateManager.opDestroyCursor.
 */
public class OpDestroyCursor implements Serializable {
	static private final long serialVersionUID = 1L;

	public final int cursorId;

	public OpDestroyCursor(int cursorId) {
		this.cursorId = cursorId;
	}

	@Override
	public String toString() {
		return super.toString() + " cursorId=" + cursorId;
	}
}
