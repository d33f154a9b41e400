/*
 * STAND-IN for a shape input device such as a touch table, which is hardware: reads its states
 * from the text file named in the property <code>&lt;keyPrefix&gt;file</code>. Each updateState()
 * reads the next line, one polygon <code>x1 y1 x2 y2 ...</code> in DESK coordinates (an empty
 * line is an empty shape).
 */
package t3.hrd.input;

import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import Jama.Matrix;

import t3.hrd.state.Cursor;
import t3.hrd.state.JOGLHelper;

public class FileShapeInputDevice extends ShapeInputDevice {
	private final int clientId;
	private final BufferedReader reader;

	public FileShapeInputDevice(int clientId, String keyPrefix, Properties p) throws IOException {
		this.clientId = clientId;
		this.reader = new BufferedReader(new FileReader(JOGLHelper.props_getString(p, keyPrefix + "file")));
	}

	/** returns true when a line was read, false at the end of the file */
	public boolean updateState() throws InputDeviceException {
		String line;
		try {
			line = reader.readLine();
		} catch (IOException e) {
			throw new InputDeviceException("Cannot read shape input file", e);
		}
		if (line == null) {
			return false;
		}
		String[] s = line.trim().isEmpty() ? new String[0] : line.trim().split("\\s+");
		if (s.length % 2 != 0) {
			throw new InputDeviceException("Odd number of coordinates in shape input line: " + line);
		}
		int n = s.length / 2;
		double[] d = new double[s.length];
		double maxAbs = 0;
		try {
			for (int i = 0; i < s.length; i++) {
				d[i] = Double.parseDouble(s[i]);
				maxAbs = Math.max(maxAbs, Math.abs(d[i]));
			}
		} catch (NumberFormatException e) {
			throw new InputDeviceException("Not a number in shape input line: " + line, e);
		}
		// shape data are signed 16-bit coordinates; scale down only if DESK coordinates do not fit
		double scale = Math.max(1.0, maxAbs / Short.MAX_VALUE);
		byte[] bytes = new byte[4 * n];
		Rectangle2D.Double box = null;
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < 2; j++) {
				int v = (int) Math.round(d[2 * i + j] / scale);
				bytes[4 * i + 2 * j] = (byte) (v >> 8);
				bytes[4 * i + 2 * j + 1] = (byte) v;
			}
			if (box == null) {
				box = new Rectangle2D.Double(d[2 * i], d[2 * i + 1], 0, 0);
			} else {
				box.add(d[2 * i], d[2 * i + 1]);
			}
		}
		Matrix mSHAPEDATAtoDESK = JOGLHelper.get2hmScale(scale, scale);
		state = new ShapeInputDeviceState(clientId, 0, n == 0
				? new Cursor.CursorShapePolygons(bytes, mSHAPEDATAtoDESK, new short[0], new Rectangle2D.Double[0])
				: new Cursor.CursorShapePolygons(bytes, mSHAPEDATAtoDESK, new short[] { (short) n }, new Rectangle2D.Double[] { box }));
		return true;
	}
}
