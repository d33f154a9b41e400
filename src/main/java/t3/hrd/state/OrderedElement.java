/*
 * Base for state elements with an id and the StateManager that owns them.
 */
package t3.hrd.state;

public abstract class OrderedElement {
	public final int elementId;
	public final StateManager stateManager;

	public OrderedElement(StateManager stateManager, int elId) {
		this.elementId = elId;
		this.stateManager = stateManager;
	}
}
