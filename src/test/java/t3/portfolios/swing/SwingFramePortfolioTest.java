/*
 * Drives a SwingFramePortfolio end to end: a 200×100 tile whose Swing frame is laid out by hand.
 * Input reaches it through the remote server's callbacks, and every tile repaint is recorded in
 * updates. Tests build components on the event dispatch thread and send input with pen, which
 * waits for both the state thread and Swing. They then poll with await until the expected pixels
 * or regions appear. The suite is skipped where the graphics environment is headless.
 */
package t3.portfolios.swing;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import java.awt.*;
import java.awt.event.*;
import java.awt.image.BufferedImage;
import java.net.ServerSocket;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;

import javax.swing.*;

import org.junit.*;

import t3.hrd.input.KeyboardInput;
import t3.hrd.input.PointInputDeviceState;
import t3.hrd.state.ScaRotTraTransformImmutableUniformScale;
import t3.portfolios.PortfolioServer;

public class SwingFramePortfolioTest {
	public interface Cond { boolean ok() throws Exception; }

	static PortfolioServer ps;
	static SwingFramePortfolio p;
	static JPanel pane;
	/** the tile updates painted: region and image */
	static final List<Object[]> updates = new CopyOnWriteArrayList<>();
	static final List<String> log = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void start() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		ps = new PortfolioServer(new ServerSocket(0), new ServerSocket(0), false);
		onState(() -> {
			p = new SwingFramePortfolio(ps, ps.rootPortfolio, null, 200, 100, 0, 0) {
				public void customRepaintTileForThisPortfolioNotChildren(Rectangle r, BufferedImage u, Graphics2D g) {
					super.customRepaintTileForThisPortfolioNotChildren(r, u, g);
					// Each entry pairs the repainted region with the image passed in, and painted
					// reads pixels from these.
					updates.add(new Object[] { r, u });
				}
			};
			// TILE (x,y) is DESK (300 + 2x, 400 - 2y)
			p.setPORTtoDESK(new ScaRotTraTransformImmutableUniformScale(2, 0, 500, 300));
			p.setVisibleWhenParentVisible(true);
		});
	}

	@Before
	public void freshPane() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// A fresh content pane with a null layout means components sit exactly where add puts
			// them.
			p.getFrame().setContentPane(pane = new JPanel(null));
			p.getFrame().validate();
		});
		// Swing paints, then the tile is repainted
		SwingUtilities.invokeAndWait(() -> {});
		onState(() -> {});
		// Clearing only after both flushes keeps the new pane's repaint out of each test's checks.
		updates.clear();
		log.clear();
	}

	static void onState(Runnable r) throws Exception {
		FutureTask<Object> f = new FutureTask<>(r, null);
		// FutureTask.get rethrows what the action threw inside an ExecutionException, and throws
		// TimeoutException after 10 seconds.
		ps.performActionAsynchronouslyByCurrentThread(f);
		f.get(10, TimeUnit.SECONDS);
	}

	/** the pointer at TILE (x,y); returns once Swing has had its events */
	static void pen(int x, int y, int buttons) throws Exception {
		ps.remoteHRDServer.callBacks.remoteServerCallBack_pointInputDeviceStateChanged(
				new PointInputDeviceState(1, 0, 0, true, 301 + 2 * x, 399 - 2 * y, buttons, null));
		onState(() -> {});
		SwingUtilities.invokeAndWait(() -> {});
	}

	/** waits up to 5 s for c, then asserts it */
	public static void await(Cond c) throws Exception {
		// The condition is checked once more after the loop, so one that turned true on the last
		// try still passes.
		for (int i = 0; i < 250 && !c.ok(); i++) Thread.sleep(20);
		assertTrue(c.ok());
	}

	/** true once a tile update painted TILE (x,y) in colour c */
	static boolean painted(int x, int y, Color c) {
		for (Object[] u : updates) {
			Rectangle r = (Rectangle) u[0];
			// The image's (0,0) is the region's top-left corner, hence the subtraction.
			if (r.contains(x, y) && ((BufferedImage) u[1]).getRGB(x - r.x, y - r.y) == c.getRGB()) return true;
		}
		return false;
	}

	static <T extends JComponent> T add(Container parent, T c, int x, int y, int w, int h) {
		// Bounds must be set by hand, because the panes use a null layout.
		c.setBounds(x, y, w, h);
		parent.add(c);
		return c;
	}

	@Test
	public void pressAndReleaseOnTheButtonFiresItsActionAndTheRepaintReachesTheTile() throws Exception {
		JLabel label = new JLabel();
		SwingUtilities.invokeAndWait(() -> {
			// The label starts transparent and the button's action turns it opaque red. Red at
			// TILE (130,15), inside the label, therefore shows both that the click fired and that
			// the repaint reached the tile.
			add(pane, new JButton("b"), 20, 30, 80, 40).addActionListener(e -> {
				label.setOpaque(true);
				label.setBackground(Color.RED);
			});
			add(pane, label, 120, 10, 50, 20);
		});
		// (60,50) falls inside the button, which spans 20..100 across and 30..70 down.
		pen(60, 50, 1);
		pen(60, 50, 0);
		await(() -> painted(130, 15, Color.RED));
	}

	@Test
	public void dirtyRegionsAreMappedToTheirRootPaneAndClippedToTheTile() throws Exception {
		JPanel inner = new JPanel(null);
		JLabel l = add(inner, new JLabel(), 10, 5, 100, 80);
		SwingUtilities.invokeAndWait(() -> add(pane, inner, 150, 40, 200, 100));
		Rectangle r = new Rectangle(1, 2, 3, 4);
		assertTrue(SwingFramePortfolio.adjustCoordsToFrameOfRefOfRootPane(r, l));
		// The offsets add up: 1 + 10 + 150 = 161 and 2 + 5 + 40 = 47.
		assertEquals(new Rectangle(161, 47, 3, 4), r);
		JLabel foreign = new JLabel();
		new JFrame().add(foreign);
		// A label in another frame still has a root pane and gives true, while one with no root
		// pane gives false; r holds (161,47) after both calls.
		assertTrue(SwingFramePortfolio.adjustCoordsToFrameOfRefOfRootPane(r, foreign));
		assertFalse(SwingFramePortfolio.adjustCoordsToFrameOfRefOfRootPane(r, new JLabel()));
		assertEquals(new Rectangle(161, 47, 3, 4), r);

		updates.clear();
		l.repaint();
		// l spans pane (160..260, 45..125), and clipping to the 200×100 tile leaves (160, 45, 40,
		// 55).
		await(() -> updates.stream().anyMatch(u -> u[0].equals(new Rectangle(160, 45, 40, 55))));
	}

	@Test
	public void popupsShowInsideTheTileTakeEventsAndRepaintTheirRegion() throws Exception {
		JButton owner = new JButton();
		JLabel contents = new JLabel();
		contents.setOpaque(true);
		contents.setBackground(Color.BLUE);
		contents.setPreferredSize(new Dimension(40, 20));
		contents.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) { log.add(e.getX() + "," + e.getY()); }
		});
		Popup[] pop = new Popup[1];
		SwingUtilities.invokeAndWait(() -> {
			add(pane, owner, 10, 10, 20, 20);
			Point s = owner.getLocationOnScreen();
			// asked for at TILE (190,60): kept inside the tile at (160,60)
			pop[0] = PopupFactory.getSharedInstance().getPopup(owner, contents, s.x + 180, s.y + 50);
			// Showing the popup registers it under the frame's root pane.
			pop[0].show();
			assertEquals(Arrays.asList(pop[0]), SwingFramePortfolio.mypf.getPopupsForSourceRootPane(p.frame.getRootPane()));
		});
		// The 40×20 popup is moved left to 160 so it fits: 160 + 40 = 200.
		await(() -> painted(161, 61, Color.BLUE));
		SwingUtilities.invokeAndWait(() -> contents.setBackground(Color.GREEN));
		// (199,79) is the popup's far corner pixel, so the whole popup area was repainted green.
		await(() -> painted(199, 79, Color.GREEN));
		pen(165, 65, 1);
		pen(165, 65, 0);
		// TILE (165,65) is (5,5) inside the popup at (160,60).
		assertEquals(Arrays.asList("5,5"), log);

		updates.clear();
		SwingUtilities.invokeAndWait(() -> {
			pop[0].hide();
			assertEquals(Collections.emptyList(), SwingFramePortfolio.mypf.getPopupsForSourceRootPane(p.frame.getRootPane()));
		});
		// Hiding unregisters the popup and repaints a region covering it, and the absence of green
		// there afterwards shows the popup has left the tile.
		await(() -> updates.stream().anyMatch(u -> ((Rectangle) u[0]).contains(new Rectangle(160, 60, 40, 20))));
		assertFalse(painted(161, 61, Color.GREEN));
	}

	@Test
	public void pointerEventsReachTheComponentInItsCoordinatesAndKeysTheFocusOwner() throws Exception {
		JPanel inner = new JPanel(null);
		JComponent c = add(inner, new JPanel(), 10, 5, 50, 30);
		JTextField text = add(inner, new JTextField(), 10, 40, 50, 20);
		MouseAdapter m = new MouseAdapter() {
			public void mousePressed(MouseEvent e) { log(e); }
			public void mouseReleased(MouseEvent e) { log(e); }
			public void mouseClicked(MouseEvent e) { log(e); }
			public void mouseDragged(MouseEvent e) { log(e); }
			/** with the buttons held (AWT makes a META_DOWN_MASK of a release of button 3) */
			void log(MouseEvent e) {
				// Logs the event id, position, button, held-button mask and popup trigger.
				log.add(e.getID() + " " + e.getX() + "," + e.getY() + " " + e.getButton() + " " + (e.getModifiersEx() & 7168) + " " + e.isPopupTrigger());
			}
		};
		c.addMouseListener(m);
		c.addMouseMotionListener(m);
		// Placing inner at (30,20) puts c at pane (40,25), so TILE (45,30) is c's (5,5).
		SwingUtilities.invokeAndWait(() -> add(pane, inner, 30, 20, 100, 70));
		pen(45, 30, 1);
		pen(55, 40, 1);
		pen(55, 40, 0);
		pen(56, 41, 2);
		pen(56, 41, 0);
		// A pen buttons value of 2 arrives as AWT button 3 and is a popup trigger on press. The
		// list holds a click (500) only for that press, whose release came at the same place.
		assertEquals(Arrays.asList("501 5,5 1 1024 false", "506 15,15 0 1024 false", "502 15,15 1 0 false",
				"501 16,16 3 4096 true", "502 16,16 3 0 false", "500 16,16 3 0 false"), log);

		// TILE (45,65) is inside the text field at pane (40..90, 60..80), so the press gives the
		// field focus.
		pen(45, 65, 1);
		pen(45, 65, 0);
		// Keyboard input goes to the focus owner, which types x into the field.
		ps.remoteHRDServer.callBacks.remoteServerCallBack_keyboardInput(new KeyboardInput(1, 0, 'x', 0, 0, KeyboardInput.MESSAGE_TYPE_TYPED));
		onState(() -> {});
		SwingUtilities.invokeAndWait(() -> assertEquals("x", text.getText()));
	}
}
