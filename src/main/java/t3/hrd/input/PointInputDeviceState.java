/*
 * Serializable, mutable snapshot of one pointing device; buttons is a bit mask, so left and middle
 * held together give 5. HRDRenderer hands its callbacks a clone, leaving the device free to keep
 * changing its own copy.
 */
package t3.hrd.input;

import java.io.Serializable;

/**
 * State of one pointing device (pen, or the mouse used as one) in DESK coordinates.
 * Button bits: left 1, right 2, middle 4.
 */
public class PointInputDeviceState implements Serializable, Cloneable {
	static private final long serialVersionUID = 1L;

	public int clientId;
	/** the type of pen (the mouse gives 1 with Ctrl held, else 0) */
	public int penType;
	public int personId;
	public boolean positionAndButtonsKnown;
	public double DESKx;
	public double DESKy;
	public int buttons;
	/** anything else the device reports, or null */
	public Serializable deviceSpecificData;

	public PointInputDeviceState(int clientId, int penType, int personId, boolean positionAndButtonsKnown,
			double DESKx, double DESKy, int buttons, Serializable deviceSpecificData) {
		this.clientId = clientId;
		this.penType = penType;
		this.personId = personId;
		this.positionAndButtonsKnown = positionAndButtonsKnown;
		this.DESKx = DESKx;
		this.DESKy = DESKy;
		this.buttons = buttons;
		this.deviceSpecificData = deviceSpecificData;
	}

	@Override
	public PointInputDeviceState clone() {
		try {
			// Object.clone copies fields shallowly, so the clone shares the same
			// deviceSpecificData object.
			return (PointInputDeviceState) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen while the class implements Cloneable; rethrowing unchecked spares
			// callers a try block.
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		return super.toString() + " clientId=" + clientId + " penType=" + penType + " personId=" + personId
				+ " known=" + positionAndButtonsKnown + " DESKx=" + DESKx + " DESKy=" + DESKy + " buttons=" + buttons;
	}
}
