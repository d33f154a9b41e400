/*
 * Serializable message telling a render client to remove the link with element id elId, and
 * nothing more.
 */
package t3.remotehrd.protocol;

import java.io.Serializable;

/**
 * Mirrors StateManager.opDestroyLink.
 */
public class OpDestroyLink implements Serializable {
	static private final long serialVersionUID = 1L;

	public final int elId;

	public OpDestroyLink(int elId) {
		this.elId = elId;
	}

	@Override
	public String toString() {
		return super.toString() + " elId=" + elId;
	}
}
