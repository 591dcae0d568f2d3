/*
 * Wraps one child widget and paints it clipped to the panel. paint swaps in a temporary rectangle
 * for the child's bounds and restores the original afterwards, and updateBounds sizes the panel
 * from the child. When active, notifyParent attaches the panel, and any overlay screen, to the
 * parent's controller.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * ClipPanels clip a child widget.
 */
public final class ClipPanel extends Widget {

	/**
	 * Parent screen.
	 */
	public Screen parent;
	
	/**
	 * Child component.
	 */
	public Widget child;
	
	public boolean focused = false;
	public boolean active = false;
	public boolean dirty = false;
	
	/**
	 * Overlay screen.
	 */
	public Screen overlay = null;
	
	public Rect savedBounds;
	
	/**
	 * The panel's clip bounds!
	 */
	public Rect clipBounds = new Rect(0,0,0,0);
	
	public ClipPanel(boolean active) {
		this.active = active;
	}

	public ClipPanel(Screen overlay) {
		this.overlay = overlay;
		this.active = true;
	}
	
	public final void updateBounds() {
		child.updateBounds();
		bounds.width = child.bounds.width;
		bounds.height = child.bounds.height;
	}
	
	public final void paint(Graphics g) {
		savedBounds = child.bounds;
		clipBounds.left = (short) (bounds.left + child.bounds.left);
		clipBounds.top = (short) (bounds.top + child.bounds.top);
		// Width runs to whichever right edge comes first, the child's or the panel's; e.g. panel
		// left 10 width 50 and child left 5 width 60 give left 15 and width min(75, 60) - 15 = 45.
		clipBounds.width = (short) ( ((clipBounds.left + child.bounds.width) < (bounds.left + bounds.width) ? (clipBounds.left + child.bounds.width) : (bounds.left + bounds.width))-clipBounds.left);
		clipBounds.height = (short) ( ((clipBounds.top + child.bounds.height) < (bounds.top + bounds.height) ? (clipBounds.top + child.bounds.height) : (bounds.top + bounds.height))-clipBounds.top);
		child.bounds = clipBounds;
		
		child.paint(g);
		child.bounds = savedBounds;
	}
	
	public final void notifyParent() {
		if (active) {
			parent.controller.attach(parent, this);
			if (overlay != null) parent.controller.attach(overlay);
		}
	}

}
