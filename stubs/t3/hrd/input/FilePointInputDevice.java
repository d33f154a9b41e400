/*
 * STAND-IN for a pen tablet, which is hardware. Reads the pen's states from the text file named
 * by the property <keyPrefix>file, one "DESKx DESKy buttons" line per updateState() (empty lines
 * are skipped); optional <keyPrefix>penType and <keyPrefix>personId (default 0). At the end of
 * the file the last state is kept.
 */
package t3.hrd.input;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import t3.hrd.state.JOGLHelper;

public class FilePointInputDevice extends PointInputDevice {

	private final String fileName;
	private final BufferedReader reader;

	public FilePointInputDevice(int clientId, String keyPrefix, Properties properties) throws InputDeviceException {
		fileName = JOGLHelper.props_getString(properties, keyPrefix + "file");
		state = new PointInputDeviceState(clientId, Integer.parseInt(properties.getProperty(keyPrefix + "penType", "0")),
				Integer.parseInt(properties.getProperty(keyPrefix + "personId", "0")), false, 0, 0, 0, null);
		try {
			reader = new BufferedReader(new FileReader(fileName));
		} catch (IOException e) {
			throw new InputDeviceException("Cannot open pen file " + fileName, e);
		}
	}

	@Override
	public boolean updateState() throws InputDeviceException {
		String line;
		try {
			do {
				line = reader.readLine();
				if (line == null)
					return false;
				line = line.trim();
			} while (line.isEmpty());
			String[] f = line.split("\\s+");
			double x = Double.parseDouble(f[0]), y = Double.parseDouble(f[1]);
			int buttons = Integer.parseInt(f[2]);
			boolean changed = !state.positionAndButtonsKnown || x != state.DESKx || y != state.DESKy || buttons != state.buttons;
			state.positionAndButtonsKnown = true;
			state.DESKx = x;
			state.DESKy = y;
			state.buttons = buttons;
			return changed;
		} catch (IOException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
			throw new InputDeviceException("Cannot read pen file " + fileName, e);
		}
	}
}
