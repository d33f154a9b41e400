/*
 * Converts a MouseEvent button number to its pidButtons bit once, at construction, so that matches
 * compares bits only.
 */
package t3.portfolios;

import java.awt.event.MouseEvent;

/**
 * A pointer type with one of its buttons.
 */
public class PointInputDeviceTypeAndButton {

	public final int pointInputDeviceType;
	/** the button's bit in pidButtons (left 1, right 2, middle 4) */
	public final int pidButton;

	/**
	 * @param button MouseEvent.BUTTON1 (left), BUTTON2 (middle) or BUTTON3 (right)
	 */
	public PointInputDeviceTypeAndButton(int pointInputDeviceType, int button) {
		this.pointInputDeviceType = pointInputDeviceType;
		switch (button) {
		// The bits do not follow MouseEvent's order: BUTTON2 (middle) gives 4 and BUTTON3 (right)
		// gives 2.
		case MouseEvent.BUTTON1: pidButton = 1; break;
		case MouseEvent.BUTTON2: pidButton = 4; break;
		case MouseEvent.BUTTON3: pidButton = 2; break;
		default: throw new IllegalArgumentException("No such button: " + button);
		}
	}

	/** true if e is of this type's pointer and its button is this button */
	public boolean matches(PortfolioEvent e, int pidButton) {
		// Only the pointer's type is checked, not its client or person, and the button tested is
		// the argument rather than e.pidButton.
		return e.pointInputDevice != null && e.pointInputDevice.pointInputDeviceType == pointInputDeviceType
				&& pidButton == this.pidButton;
	}
}
