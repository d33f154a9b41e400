/*
 * Serializable message replacing both end transforms of an existing link, as the same homogeneous
 * matrices OpCreateLink carries, keyed by element id.
 */
package t3.remotehrd.protocol;

import Jama.Matrix;

import java.io.Serializable;

/**
 * Mirrors Link.opSetAff.
 */
public class OpSetLinkAff implements Serializable {
	static private final long serialVersionUID = 1L;

	public final int elId;
	public final Matrix ma;
	public final Matrix mb;

	public OpSetLinkAff(int elId, Matrix ma, Matrix mb) {
		this.elId = elId;
		this.ma = ma;
		this.mb = mb;
	}

	@Override
	public String toString() {
		return super.toString() + " elId=" + elId;
	}
}
