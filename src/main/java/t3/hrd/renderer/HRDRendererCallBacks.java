/*
 * Implemented by the program that drives an HRDRenderer. Each frame the renderer first reports
 * device changes, point states as clones, then calls callback_oncePerFrame, then draws, calling
 * callback_oglPaintOverlay per projector after the cursors and before the info text and the mask.
 */
package t3.hrd.renderer;

import java.awt.event.MouseEvent;

import javax.media.opengl.GL;

import t3.hrd.input.KeyboardInput;
import t3.hrd.input.PointInputDeviceState;
import t3.hrd.input.ShapeInputDeviceState;

/**
 * What a program using an HRDRenderer is told of, and asked for, by the renderer. All calls come
 * from the renderer's frame loop or from the AWT event thread of its projector windows.
 */
public interface HRDRendererCallBacks {
	/** client is the renderer the input came from */
	public void callback_keyboardInput(KeyboardInput k, Object client);
	public void callback_pointInputDeviceStateChanged(PointInputDeviceState pids, Object client);
	public void callback_shapeInputDeviceStateChanged(ShapeInputDeviceState sids, Object client);

	/**
	 * Called from the frame loop's finally block while every projector is still open, even when
	 * the loop ended by an exception.
	 */
	public void callback_closingBeforeLastOGL();
	public void callback_closingAfterWindowsClosed();

	/** Mouse events on a projector's window, when the mouse is not used as a point input device. */
	public void callback_mouseClicked(MouseEvent e, Projector p);
	public void callback_mouseEntered(MouseEvent e, Projector p);
	public void callback_mouseExited(MouseEvent e, Projector p);
	public void callback_mousePressed(MouseEvent e, Projector p);
	public void callback_mouseReleased(MouseEvent e, Projector p);
	public void callback_mouseMoved(MouseEvent e, Projector p);
	public void callback_mouseDragged(MouseEvent e, Projector p);

	public boolean callback_needToRepaintOverlay(Projector p);
	/** Draws over the desk on projector p, in TOGL coordinates. */
	public void callback_oglPaintOverlay(GL gl, Projector p);

	/** Called once a frame on the renderer's thread, before the projectors are drawn. */
	public void callback_oncePerFrame();
}
