// Example of the Calibrate calls (see README). Run from the project's root:
//   java -Dsun.java2d.noddraw=true -cp target/classes:$(cat target/cp.txt) examples/CalibrateExample.java checker|white|grid|calibrate
import java.util.LinkedList;
import java.util.Properties;

import t3.hrd.input.FilePointInputDevice;
import t3.hrd.input.PointInputDevice;
import t3.hrd.renderer.BlendOptions;
import t3.hrd.renderer.ProjectorConfig;
import t3.hrd.state.JOGLHelper;
import t3.hrd.util.Calibrate;

public class CalibrateExample {

	/** a projector window on screen 0 showing the DESK square (x0,0)-(x0+1000,1000) */
	static ProjectorConfig projector(double x0) {
		// Only the window mode and the four corners are set; every other setting keeps its
		// ProjectorConfig default.
		ProjectorConfig c = new ProjectorConfig();
		c.window_fullScreenExclusive = false;
		// Each corner is a homogeneous column with w = 1; for x0 = 1000 the clockwise list is
		// (1000,0), (1000,1000), (2000,1000), (2000,0).
		c.mDESKcornersOfProjectorLimitClockwiseInWOGL = new Jama.Matrix[] { JOGLHelper.getMFromD(x0, 0, 1),
				JOGLHelper.getMFromD(x0, 1000, 1), JOGLHelper.getMFromD(x0 + 1000, 1000, 1), JOGLHelper.getMFromD(x0 + 1000, 0, 1) };
		return c;
	}

	public static void main(String[] args) throws Exception {
		LinkedList<ProjectorConfig> two = new LinkedList<ProjectorConfig>();
		two.add(projector(0));
		// The two squares lie side by side and meet only along the line x = 1000.
		two.add(projector(1000));
		// Black-out mode 1, no blending and no visible-area mask, the same options for both the
		// checker and the white test.
		BlendOptions bo = new BlendOptions(1, false, null);
		// A word that matches no case falls straight through to System.exit.
		switch (args[0]) {
		case "checker": // stops on Escape or when a window is closed
			Calibrate.showTestChecker(two, new LinkedList<PointInputDevice>(), false, bo);
			break;
		case "white":
			Calibrate.showTestWhite(two, new LinkedList<PointInputDevice>(), false, bo);
			break;
		case "grid": // closes after a minute
			Calibrate.showGrid(two);
			break;
		case "calibrate": // nine presses of the pen stand-in, read from calibrate-pen-input.txt
			Properties p = new Properties();
			p.setProperty("pen_file", "calibrate-pen-input.txt");
			ProjectorConfig c = projector(0);
			Calibrate.calibrate(c, new FilePointInputDevice(0, "pen_", p));
			for (Jama.Matrix m : c.mDESKcornersOfProjectorLimitClockwiseInWOGL) {
				// Dividing by the third entry turns each homogeneous corner back into DESK x and
				// y; a corner held as (2000, 0, 2) prints 1000 0.
				System.out.println("DESK corner " + m.get(0, 0) / m.get(2, 0) + " " + m.get(1, 0) / m.get(2, 0));
			}
			break;
		}
		System.exit(0);
	}
}
