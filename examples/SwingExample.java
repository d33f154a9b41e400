// A portfolio server showing a Swing frame as a tile (see README). From the project's root, with a display:
//   java -cp target/classes:$(cat target/cp.txt) examples/SwingExample.java
// then start a render client (client.properties): the button changes the label, the combo box opens
// its list inside the tile.
import java.awt.BorderLayout;
import java.awt.Font;
import java.net.ServerSocket;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import t3.hrd.state.ScaRotTraTransformImmutableUniformScale;
import t3.portfolios.PortfolioServer;
import t3.portfolios.swing.SwingFramePortfolio;

public class SwingExample {

	public static void main(String[] args) throws Exception {
		final PortfolioServer ps = new PortfolioServer(new ServerSocket(2000), new ServerSocket(2001), false);
		ps.performActionAsynchronouslyByCurrentThread(() -> {
			final SwingFramePortfolio p = new SwingFramePortfolio(ps, ps.rootPortfolio, null, 400, 200, 0, 0);
			try {
				// Swing is built on its own thread; the state thread waits
				SwingUtilities.invokeAndWait(() -> {
					JFrame f = p.getFrame();
					final JLabel label = new JLabel("Hello from Swing", JLabel.CENTER);
					label.setFont(new Font("SansSerif", Font.BOLD, 24));
					// A one-element array lets the listener lambda change the count, since a
					// captured local must stay effectively final.
					final int[] clicks = { 0 };
					JButton button = new JButton("Click me");
					// Action listeners run on the Swing event thread, so the label can be changed
					// here directly.
					button.addActionListener(e -> label.setText("Clicked " + (++clicks[0]) + " time(s)"));
					final JComboBox<String> combo = new JComboBox<String>(new String[] { "red", "green", "blue", "yellow" });
					// Choosing an item overwrites the button's message and the reverse; the label
					// shows whichever happened last.
					combo.addActionListener(e -> label.setText("Chose " + combo.getSelectedItem()));
					JPanel south = new JPanel();
					south.add(button);
					south.add(combo);
					f.add(label, BorderLayout.CENTER);
					f.add(south, BorderLayout.SOUTH);
					// validate lays out the label and the panel just added to the frame.
					f.validate();
				});
			} catch (Exception e) {
				// invokeAndWait throws when interrupted or when the building code throws, which it
				// wraps in an InvocationTargetException; either goes to fatalError, and the
				// portfolio is still placed afterwards.
				ps.fatalError(e);
			}
			// twice the size, in the middle of the sample client's desk area (0,0)-(1200,600)
			p.setPORTtoDESK(new ScaRotTraTransformImmutableUniformScale(2.0, 0.0, 600, 300));
			p.setVisibleWhenParentVisible(true);
		});
		// Unlike the other example servers, main returns after this line; nothing here waits or
		// loops.
		System.out.println("Serving render clients on 2000 and input sources on 2001");
	}
}
