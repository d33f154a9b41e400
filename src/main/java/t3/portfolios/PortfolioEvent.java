package t3.portfolios;

/**
 * SKELETON - to be filled in.
 */
public class PortfolioEvent {
	private static final String TODO = "skeleton";
	public static final int EVENTTYPE_BUTTON_PRESSED = 4;

	public PointInputDevice pointInputDevice;
	public boolean positionAndButtonsKnown;
	public int eventType;
	public int pidButtons;

	public boolean isPointOnTile(Portfolio p) { throw new UnsupportedOperationException(TODO); }
	public int getTILEx(Portfolio p) { throw new UnsupportedOperationException(TODO); }
	public int getTILEy(Portfolio p) { throw new UnsupportedOperationException(TODO); }
}
