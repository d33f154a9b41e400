/*
 * Keeps the registry of tiles, links and cursors for a display: tiles and links share one id space
 * and one draw-order list, while cursors have their own id table and an unordered set. Ids index
 * fixed-size lists pre-filled with nulls, so a null slot means the id is free and any id outside 0
 * to the maximum is rejected. Each op method checks its arguments, updates the id table and the
 * order list or set together, and then reports the change to the StateListener. When a tile is
 * created, destroyed or reordered, the tile's split components travel with it in the order list,
 * directly after the tile.
 */
package t3.hrd.state;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  Class to maintain state of tiles, links and cursors.
 *
 */
public class StateManager {
	private static final Logger logger = Logger.getLogger("t3.hrd.state");
	public static final int MAX_ORDEREDELEMENT_ID = 5000;
	public static final int MAX_CURSOR_ID = 500;

	private List<OrderedElement> tilesAndLinksInOrder;
	public List<OrderedElement> tilesAndLinksInOrderReadOnly;
	/**
	 * Indexed by element id, with a null slot for an unused id; split components are never stored
	 * here, only their parent tile.
	 */
	private ArrayList<OrderedElement> tilesAndLinksById; 

	public final boolean usePowersOfTwoForTileImages; 
	public final boolean backTiles; //see Tile.
	public final int maxDimensionForTileImages; //set  zero to not cap size of tiles
	public final int splitDimensionForTileImages; 

	/**
	 * Receives one callback after each successful op, once the state has already been changed.
	 */
	protected final StateListener stateListener;
	
	private int nextOrderedElementId;
	
	private ArrayList<Cursor> cursorsById; 
	private Set<Cursor> cursors;
	public final Set<Cursor> cursorsReadOnly;
	private int nextCursorId;
	
	
	public StateManager(StateListener stateListener, boolean usePowersOfTwo, boolean backTiles, int maxDimensionForTileImages, int splitDimensionForTileImages) {
		this.stateListener = stateListener;
		// Example: backTiles false with maxDimensionForTileImages 1024 throws, and so does
		// backTiles false with usePowersOfTwo true.
		if (!backTiles && (usePowersOfTwo || maxDimensionForTileImages!=0))
			throw new IllegalArgumentException("Cannot have non-backed tiles with usePowersOfTwo or non-zero maxDimensionForTileImages");
		if (maxDimensionForTileImages!=0 && maxDimensionForTileImages < splitDimensionForTileImages)
			throw new IllegalArgumentException("If maxDimensionForTileImages is non-zero then it must be greater equal to splitDimensionForTileImages");
		// With a cap of 1024, a split of 512 passes and a split of 300 fails, because the check
		// needs the split to equal JOGLHelper's power-of-two result for it.
		if (maxDimensionForTileImages!=0 && JOGLHelper.getNearestPowerOfTwoGE(splitDimensionForTileImages) != splitDimensionForTileImages)
			throw new IllegalArgumentException("If maxDimensionForTileImages is non-zero then splitDimensionForTileImages must be a power of two");
		
		this.usePowersOfTwoForTileImages = usePowersOfTwo;
		this.backTiles = backTiles;
		this.maxDimensionForTileImages = maxDimensionForTileImages;
		this.splitDimensionForTileImages = splitDimensionForTileImages;
		tilesAndLinksInOrder = new LinkedList<OrderedElement>();
		tilesAndLinksInOrderReadOnly = Collections.unmodifiableList(tilesAndLinksInOrder);
		
		tilesAndLinksById = new ArrayList<OrderedElement>(MAX_ORDEREDELEMENT_ID); 
		// The list is filled with nulls so that set(id) works for every id below the maximum;
		// ArrayList.set throws for an index at or beyond size().
		for (int i=0; i<MAX_ORDEREDELEMENT_ID; i++) 
			tilesAndLinksById.add(null);
		nextOrderedElementId = 100; //start generating ids from this point
		
		cursorsById = new ArrayList<Cursor>(MAX_CURSOR_ID);
		for(int i=0; i<MAX_CURSOR_ID; i++)
			cursorsById.add(null);
		cursors = new HashSet<Cursor>(); 
		cursorsReadOnly = Collections.unmodifiableSet(cursors);
		nextCursorId = 100;
	}
	
	/**
	 * Shared lookup for the op methods: it throws instead of returning null, so callers never have
	 * to check the result.
	 */
	public OrderedElement getTileOrLinkByIdForOp(int id) {
		if (id<0 || id>=MAX_ORDEREDELEMENT_ID)
			throw new IllegalArgumentException("Id too big or too small: "+id);
		OrderedElement t =  tilesAndLinksById.get(id);
		if (t == null)
			throw new IllegalArgumentException("No such tile or link with id "+id);
		return t;
		
	}
	
	public Tile getTileByIdForOp(int id) {
		OrderedElement t = getTileOrLinkByIdForOp(id);
		if (!(t instanceof Tile))
			throw new IllegalArgumentException("No such tile with id "+id);
		return (Tile) t;
	}
	
	public Link getLinkByIdForOp(int id) {
		OrderedElement t = getTileOrLinkByIdForOp(id);
		if (!(t instanceof Link))
			throw new IllegalArgumentException("No such linkId with id "+id);
		return (Link) t;
	}
	
	
	/** log message goes to the logger and is passed on to the listener */
	public void opLogMessage(String message) {
		logger.info("OpLogMessage: "+message);
		stateListener.callback_opLogMessage(message);
	}
	
	
	public Tile opCreateTile(int elId, int w, int h, int flags) {
		if (elId<0 || elId>=MAX_ORDEREDELEMENT_ID)
			throw new IllegalArgumentException("Tileid too big or too small: "+elId);
		if (tilesAndLinksById.get(elId)!=null)
			throw new IllegalArgumentException("Tile or link already exists with id "+elId);
		// The factory hook lets a subclass create its own Tile type; the tile is stored under its
		// id before its components go into the order list.
		Tile t = factoryReturnNewTileObject(stateListener, elId, w, h, flags, usePowersOfTwoForTileImages); 
		tilesAndLinksById.set(elId, t);
		tilesAndLinksInOrder.add(t);
		addSplitComponentsInOrder(t);
		
		assert !t.isVisible(); //tiles start life invisible
		
		stateListener.callback_createdTile(t, w, h, flags);
		return t;
	}
	
	
	public Tile opCreateTileAutogenerateId(int w, int h, int flags) {
		// The counter is incremented before the create runs, so if the id is already taken the
		// call throws and that id is skipped for later calls.
		return opCreateTile(nextOrderedElementId++, w, h, flags);
	}
	
	public Link opCreateLink(int elId, int displayType, Color c, ScaRotTraTransformImmutable tStandardRectToDESKrectA, ScaRotTraTransformImmutable tStandardRectToDESKrectB) {
		if (elId<0 || elId>=MAX_ORDEREDELEMENT_ID)
			throw new IllegalArgumentException("Linkid too big or too small: "+elId);
		if (tilesAndLinksById.get(elId)!=null)
			throw new IllegalArgumentException("Tile or link already exists with id "+elId);
		Link t = factoryReturnNewLinkObject(stateListener, elId, displayType, c, tStandardRectToDESKrectA, tStandardRectToDESKrectB);
		tilesAndLinksById.set(elId, t);
		tilesAndLinksInOrder.add(t);
		stateListener.callback_createdLink(t, displayType, c, tStandardRectToDESKrectA, tStandardRectToDESKrectB);
		return t;
	}
	
	public Link opCreateLinkAutogenerateId(int displayType, Color c, ScaRotTraTransformImmutable tStandardRectToDESKrectA, ScaRotTraTransformImmutable tStandardRectToDESKrectB) {
		return opCreateLink(nextOrderedElementId++, displayType, c, tStandardRectToDESKrectA, tStandardRectToDESKrectB);
	}
	
	
	
	public void opDestroyTile(Tile t) {
		// A visible tile must be made invisible before it can be destroyed; destroyed() runs
		// first, while the tile is still registered.
		if (t.isVisible())
			throw new IllegalArgumentException("Cannot destroy a visible tile");
			
		t.destroyed(); //about to be destroyed

		tilesAndLinksById.set(t.elementId, null);
		tilesAndLinksInOrder.remove(t);
		// The split components are removed too, because the reorder count check and the draw order
		// both expect no orphaned components.
		tilesAndLinksInOrder.removeAll(t.components());
		stateListener.callback_destroyedTile(t);
	}
	
	public void opDestroyLink(Link l) {
		// Unlike tiles, links are not checked for visibility before they are destroyed.
		l.destroyed();
		tilesAndLinksById.set(l.elementId, null);
		tilesAndLinksInOrder.remove(l);
		stateListener.callback_destroyedLink(l);
	}
	
	
	
	
	/** Reorders using element ids; see opReorderTilesAndLinks */
	public void opReorderTilesAndLinksById(int[] orderById) {
		// Every id is resolved first, so an unknown id throws before the current order is touched.
		List<OrderedElement> order = new LinkedList<OrderedElement>(); 
		for(int id : orderById) {
			order.add(getTileOrLinkByIdForOp(id));
		}
		opReorderTilesAndLinks(order);
	}
	
	
	/** Each tile and link may appear at most once; any left out are appended
	 *  at the end. Div tiles should not be specified -- these are added
	 *  automatically after their parent.
	 */
	public void opReorderTilesAndLinks(List<OrderedElement> order) {
		//add any div tiles automatically
		ListIterator<OrderedElement> li = order.listIterator();
		while(li.hasNext()) {
			OrderedElement t = li.next();
			// ListIterator.add inserts before the cursor, so the inserted components are not
			// visited again; an order [A, L], where A splits into c1 and c2, becomes [A, c1, c2,
			// L].
			if (t instanceof Tile && ((Tile)t).tileType==1) {
				for(Tile[] tts : ((Tile)t).getSplitComponentsPackedByColForReadOnly()) {
					for(Tile tt: tts)
						li.add(tt);
				}
				
			}
				
		}
		
		//just sanity check
		int nTilesAndLinksTotal = tilesAndLinksInOrder.size();
		// The count is taken before clearing and compared after refilling. A repeated element, or
		// a split component also listed by the caller, makes the rebuilt list longer than before,
		// and the previous order is put back before throwing.
		List<OrderedElement> previousOrder = new ArrayList<OrderedElement>(tilesAndLinksInOrder);
		tilesAndLinksInOrder.clear();
		//add any tiles/links not specified to end
		Set<OrderedElement> tilesAndLinksRemainingToAdd = new HashSet<OrderedElement>(tilesAndLinksById);
		tilesAndLinksRemainingToAdd.remove(null);
		tilesAndLinksInOrder.addAll(order);
		tilesAndLinksRemainingToAdd.removeAll(tilesAndLinksInOrder); //remove those we're adding
		// These come from a HashSet, so elements the caller left out are appended in no defined
		// order, each followed by its split components.
		for (OrderedElement e : tilesAndLinksRemainingToAdd) {
			tilesAndLinksInOrder.add(e);
			addSplitComponentsInOrder(e);
		}
		if (tilesAndLinksInOrder.size() > nTilesAndLinksTotal) {
			tilesAndLinksInOrder.clear();
			tilesAndLinksInOrder.addAll(previousOrder);
			throw new IllegalArgumentException("Some tiles or links appeared twice in tile order, or some div tiles appeared.");
		}
		assert tilesAndLinksInOrder.size() == nTilesAndLinksTotal;
		// The listener gets the live order list itself and not the read-only view.
		stateListener.callback_changedTilesAndLinksOrder(tilesAndLinksInOrder);
	}
	
	/** Split components stay in the order list, right after their parent, from its creation to its destruction. */
	private void addSplitComponentsInOrder(OrderedElement e) {
		if (e instanceof Tile)
			tilesAndLinksInOrder.addAll(((Tile)e).components());
	}
	
	public void fatalError(Throwable e)
	{
		// Logs at SEVERE, prints the stack trace, then ends the whole JVM with status 1; it does
		// not return.
		if(logger!=null) logger.log(Level.SEVERE, "Caught exception and about to exit", e);
		e.printStackTrace();
		System.exit(1);
	}
	
	/** Override to return subclass of Tile if needed
	 */
	protected Tile factoryReturnNewTileObject(StateListener tilesListener, int tileId, int w, int h, int flags, boolean usePowersOfTwo) {
		return new Tile(this, tileId, w, h, flags);
	}
	
	/** Override to return subclass of Link if needed
	 */
	protected Link factoryReturnNewLinkObject(StateListener tilesListener, int linkId, int displayType, Color c,
			ScaRotTraTransformImmutable tStandardRectToDESKrectA, ScaRotTraTransformImmutable tStandardRectToDESKrectB) {
		return new Link(this, linkId, displayType, c, tStandardRectToDESKrectA, tStandardRectToDESKrectB);
	}
	
	
	
	public Cursor opCreateCursor(int id) {
		if (id<0 || id>=MAX_CURSOR_ID)
			throw new IllegalArgumentException("Cursor id too big or too small: "+id);
		// Cursor ids have their own range and table, so a cursor may use the same number as a tile
		// or link.
		if (cursorsById.get(id)!=null)
			throw new IllegalArgumentException("Cursor already exists with id "+id);
		Cursor c = factoryReturnNewCursorObject(id); 
		cursorsById.set(id, c);
		cursors.add(c);
		stateListener.callback_createdCursor(c);
		return c;
	}
	
	
	public Cursor opCreateCursorAutogenerateId() {
		// As with element ids, the counter advances even when the create throws for a taken id.
		return opCreateCursor(nextCursorId++);
	}
	
	public void opDestroyCursor(Cursor c) {
		c.destroyed();
		// The cursor's own id chooses the slot to clear, so the cursor must still report the id it
		// was created with.
		cursorsById.set(c.getCursorId(), null);
		cursors.remove(c);
		stateListener.callback_destroyedCursor(c);
	}
	

	public Cursor getCursorByIdForOp(int id) {
		if (id<0 || id>=MAX_CURSOR_ID)
			throw new IllegalArgumentException("Cursor id too big or too small: "+id);
		Cursor t =  cursorsById.get(id);
		if (t == null)
			throw new IllegalArgumentException("No such cursor with id "+id);
		return t;
	}

	
	protected Cursor factoryReturnNewCursorObject(int id) {
		// New cursors start white and invisible.
		return new Cursor(stateListener, id, Color.WHITE, Cursor.DISPLAYTYPE_INVISIBLE);
	}
	
	
}
