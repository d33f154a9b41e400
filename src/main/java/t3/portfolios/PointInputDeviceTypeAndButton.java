package t3.portfolios;

/**
 * SKELETON - to be filled in.
 */
public class PointInputDeviceTypeAndButton {
	public PointInputDeviceTypeAndButton(int pointInputDeviceType, int button) {
	}
}
