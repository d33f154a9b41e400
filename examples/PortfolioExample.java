// A portfolio server with one painted portfolio that the left button drags (see README). From the
// project's root:  java -cp target/classes:$(cat target/cp.txt) examples/PortfolioExample.java
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.ServerSocket;

import t3.hrd.state.ScaRotTraTransformImmutableUniformScale;
import t3.portfolios.PointInputDevice;
import t3.portfolios.PointInputDeviceTypeAndButton;
import t3.portfolios.Portfolio;
import t3.portfolios.PortfolioEvent;
import t3.portfolios.PortfolioServer;
import t3.portfolios.commonbehaviours.RotateNTranslate;

public class PortfolioExample {

	public static void main(String[] args) throws Exception {
		final PortfolioServer ps = new PortfolioServer(new ServerSocket(2000), new ServerSocket(2001), false);
		// The portfolio is built inside an action handed to the server rather than directly on the
		// main thread, and so are the log messages below.
		ps.performActionAsynchronouslyByCurrentThread(() -> {
			// Dragging comes from RotateNTranslate, bound to device type 0 and MouseEvent.BUTTON1;
			// the anonymous subclass itself only paints.
			Portfolio p = new Portfolio(false, ps, ps.rootPortfolio,
					new RotateNTranslate(new PointInputDeviceTypeAndButton(0, MouseEvent.BUTTON1)), true, 300, 200, 0, 0) {
				public void customRepaintTileForThisPortfolioNotChildren(Rectangle r, BufferedImage update, Graphics2D g) {
					g.setColor(new Color(40, 90, 160));
					g.fillRect(0, 0, 300, 200);
					g.setColor(Color.YELLOW);
					// Width and height 299 and 199 keep the frame inside the fill, since drawRect
					// covers pixels 0 to 299 across, the last column of the 300-wide area.
					g.drawRect(0, 0, 299, 199);
					g.setFont(new Font("SansSerif", Font.BOLD, 28));
					g.drawString("Drag me", 90, 110);
				}
				protected boolean customProcessEventForThisPortfolioNotChildren(PortfolioEvent e, boolean weAreSecondaryTarget) {
					return false;
				}
				protected void customProcessFDOPevent(PortfolioEvent e, double x, double y) {}
				protected void customProcessEndOfFDOPmode(PointInputDevice pid, int pidButton) {}
			};
			// in the middle of the sample client's desk area (0,0)-(1200,600), turned a little
			p.setPORTtoDESK(new ScaRotTraTransformImmutableUniformScale(1.0, 0.2, 600, 300));
			p.setVisibleWhenParentVisible(true);
		});
		for (int n = 1;; n++) {
			// The number is copied into a final local each pass because the lambda cannot capture
			// n, which keeps changing; each action sends the number it was built with.
			final String message = "Portfolio example, message " + n;
			ps.performActionAsynchronouslyByCurrentThread(() -> ps.sendLogMessageToAllClients(message));
			// A new message is queued every five seconds and the loop never ends, so the server
			// runs until the process is killed.
			Thread.sleep(5000);
		}
	}
}
