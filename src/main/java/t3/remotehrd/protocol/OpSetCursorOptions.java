/*
 * Serializable message giving a cursor, named by id, its colour and display type; the server
 * always fills both from the cursor's current options.
 */
package t3.remotehrd.protocol;

import java.awt.Color;
import java.io.Serializable;

/**
 * Mirrors Cursor.opSetCursorOptions.
 */
public class OpSetCursorOptions implements Serializable {
	static private final long serialVersionUID = 1L;

	public final int cursorId;
	public final Color col;
	public final int displayType;

	public OpSetCursorOptions(int cursorId, Color col, int displayType) {
		this.cursorId = cursorId;
		this.col = col;
		this.displayType = displayType;
	}

	/**
	 * Logs the id and display type but not the colour.
	 */
	@Override
	public String toString() {
		return super.toString() + " cursorId=" + cursorId + " displayType=" + displayType;
	}
}
