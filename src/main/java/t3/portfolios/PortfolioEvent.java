package t3.portfolios;

import t3.hrd.input.KeyboardInput;

/**
 * SKELETON - to be filled in. An input event as offered to portfolios.
 */
public class PortfolioEvent {
	private static final String TODO = "skeleton";
	public static final int EVENTTYPE_POINTER_MOVED = 1;
	/** the pointer's position and buttons are no longer known */
	public static final int EVENTTYPE_POINTER_LOST = 2;
	public static final int EVENTTYPE_BUTTON_PRESSED = 4;
	public static final int EVENTTYPE_BUTTON_RELEASED = 5;
	public static final int EVENTTYPE_KEYBOARD = 6;

	public int eventType;
	/** the pointer of a pointer event, or of the person who typed for a keyboard event; may be null */
	public PointInputDevice pointInputDevice;
	public boolean positionAndButtonsKnown;
	public double DESKx, DESKy;
	/** the buttons held after the event (left 1, right 2, middle 4) */
	public int pidButtons;
	/** the button pressed or released, else 0 */
	public int pidButton;
	/** the key event of a keyboard event, else null */
	public KeyboardInput keyboardInput;

	public boolean isPointOnTile(Portfolio p) { throw new UnsupportedOperationException(TODO); }
	public int getTILEx(Portfolio p) { throw new UnsupportedOperationException(TODO); }
	public int getTILEy(Portfolio p) { throw new UnsupportedOperationException(TODO); }
	public double getPORTx(Portfolio p) { throw new UnsupportedOperationException(TODO); }
	public double getPORTy(Portfolio p) { throw new UnsupportedOperationException(TODO); }
}
