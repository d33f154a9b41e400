package t3.hrd.input;

/**
 * A device that reports shapes (such as a touch table), read by polling. Concrete devices are
 * created by class name from the properties, with a public constructor
 * <code>(int clientId, String keyPrefix, java.util.Properties properties)</code>.
 */
public abstract class ShapeInputDevice {

	/** the device's current state, or null before anything was read */
	public ShapeInputDeviceState state;

	/**
	 * Reads the device.
	 * @return true if the state changed
	 */
	public abstract boolean updateState() throws InputDeviceException;
}
