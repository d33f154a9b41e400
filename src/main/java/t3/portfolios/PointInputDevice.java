package t3.portfolios;

/**
 * SKELETON - to be filled in. The portfolio server's record of one pointer.
 */
public class PointInputDevice {
	public int pointInputDeviceType;
}
