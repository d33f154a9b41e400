/*
 * Interactive test with one portfolio tile that draws the test pattern at a marker point (x, y). A
 * qualifying mouse press moves the marker to the pressed tile position and asks for a repaint of
 * the whole tile, which draws it again at the new point. finishPTest hides and destroys the tile.
 */
package zallelio;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import t3.portfolios.PointInputDevice;
import t3.portfolios.Portfolio;
import t3.portfolios.PortfolioEvent;
import t3.portfolios.PortfolioServer;

public class InteractiveUpdate extends AbstractPTest {

	MyPortfolio p;

	@Override
	public void setupPTest() throws Throwable {
		
		p = new MyPortfolio (ps, ps.rootPortfolio);
		setPortSizePosnVisAndCHints (p);
		
	}

	@Override
	public void finishPTest() throws Throwable {
		p.setVisibleWhenParentVisible (false);
		p.destroyThisAndAllDescendants();
		
	}
	
	public class MyPortfolio extends Portfolio {
		
		int x = 0, y = 0;
		
		public MyPortfolio(PortfolioServer ps, Portfolio parent) {
			// The tile size and flags come from the run's options.
			super (false, ps, parent, c, true, pto.tilew, pto.tileh, pto.tflags, pto.pflags);
		}

		@Override
		public void customRepaintTileForThisPortfolioNotChildren(Rectangle r,
				BufferedImage update, Graphics2D g) {
			
			paintTestTile (g, x, y);
			
		}

		protected boolean customProcessEventForThisPortfolioNotChildren(
				PortfolioEvent e, boolean weAreSecondaryTarget) {
			
			// move the marker to where the mouse button was pressed on the tile
			if (	e.pointInputDevice != null &&
					e.positionAndButtonsKnown && 
					e.pointInputDevice.pointInputDeviceType == 0 &&
					e.eventType == PortfolioEvent.EVENTTYPE_BUTTON_PRESSED && 
					(e.pidButtons & 4) != 0 &&
					e.isPointOnTile (this)) {
				
				// The press position in this tile's coordinates becomes the new marker point.
				changeXAndYAndRepaint (e.getTILEx(this), e.getTILEy(this));
				
				// True marks the event as handled, and false leaves it unhandled.
				return true;
			}
			
			return false;
		}

		protected void customProcessFDOPevent(PortfolioEvent e,
				double PORTxWhenEnteredFDOPmode,
				double PORTyWhenEnteredFDOPmode) {
			// Any call fails with an AssertionError when assertions are enabled, and does nothing
			// otherwise.
			assert false;
		}

		protected void customProcessEndOfFDOPmode(PointInputDevice sID,	int pidButton) {
			assert false;
		}
		
		public void changeXAndYAndRepaint (int x, int y) {
			this.x = x;
			this.y = y;
			// The repaint runs customRepaintTileForThisPortfolioNotChildren, which draws with the
			// new x and y.
			triggerRepaintEntireTile();
		}
		
	}


}
