/*
 * Carries only the id of the cursor to create; the final field and fixed serialVersionUID keep its
 * serialized form unchanged.
 */
package t3.remotehrd.protocol;

import java.io.Serializable;

/**
 * Mirrors StateManager.opCreateCursor.
 */
public class OpCreateCursor implements Serializable {
	static private final long serialVersionUID = 1L;

	public final int cursorId;

	public OpCreateCursor(int cursorId) {
		this.cursorId = cursorId;
	}

	@Override
	public String toString() {
		return super.toString() + " cursorId=" + cursorId;
	}
}
