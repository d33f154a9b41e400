package t3.hrd.input;

/**
 * A pointing device (pen tablet and the like) read by polling. Concrete devices are created by
 * class name from the properties, with a public constructor
 * <code>(int clientId, String keyPrefix, java.util.Properties properties)</code>.
 */
public abstract class PointInputDevice {

	/** the device's current state; replaced or updated by updateState */
	public PointInputDeviceState state;

	/**
	 * Reads the device.
	 * @return true if the state changed
	 */
	public abstract boolean updateState() throws InputDeviceException;
}
