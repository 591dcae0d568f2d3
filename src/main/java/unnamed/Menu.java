package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A vertical list of ClipPanel items with one selected. Items that are not active (titles) or are
 * focused (hidden) cannot be selected; focused items also take no space.
 */
public final class Menu extends Screen {

	public Vector items = new Vector();
	public int selected = 0;

	public final void add(ClipPanel item) {
		item.parent = this;
		items.addElement(item);
	}

	public final ClipPanel getSelected() {
		// selected must index an item; an empty menu throws here.
		return (ClipPanel) items.elementAt(selected);
	}

	/**
	 * The visible items share the menu's height evenly, each centred in its share. Item bounds are
	 * screen positions. A selection that became hidden moves on to the next selectable item.
	 */
	public final void show() {
		int count = 0;
		for (int i = 0; i < items.size(); i++) {
			ClipPanel item = (ClipPanel) items.elementAt(i);
			// Bounds are refreshed first so the centring below uses current sizes.
			item.updateBounds();
			if (!item.focused) {
				count++;
			}
		}
		int n = 0;
		for (int i = 0; i < items.size(); i++) {
			ClipPanel item = (ClipPanel) items.elementAt(i);
			if (!item.focused) {
				// Each top is taken from n / count afresh, so rounding never adds up: height 100
				// for 3 items gives shares 33, 33, 34. When every item is focused this line is
				// never reached, so count 0 never divides.
				int top = bounds.top + bounds.height * n / count;
				int share = bounds.top + bounds.height * (n + 1) / count - top;
				item.bounds.left = (short) (bounds.left + (bounds.width - item.bounds.width) / 2);
				item.bounds.top = (short) (top + (share - item.bounds.height) / 2);
				n++;
			}
		}
		// The search runs downward only, from the current selection.
		moveSelection(selected, 1);
	}

	public final void hide() {
	}

	/**
	 * Selects the first selectable item.
	 */
	public final void update() {
		moveSelection(0, 1);
	}

	public final void paint(Graphics g) {
		for (int i = 0; i < items.size(); i++) {
			ClipPanel item = (ClipPanel) items.elementAt(i);
			if (!item.focused) {
				item.paint(g);
			}
		}
	}

	/**
	 * Up (1) and down (8) move the selection; fire (16) or the left soft key (512) chooses the
	 * selected item.
	 */
	public final boolean handleKeys(int keys, int keyCode) {
		if ((keys & 1) != 0) {
			moveSelection(selected - 1, -1);
			return true;
		}
		if ((keys & 8) != 0) {
			moveSelection(selected + 1, 1);
			return true;
		}
		// 528 is fire (16) plus the left soft key (512).
		if ((keys & 528) != 0) {
			getSelected().notifyParent();
			return true;
		}
		return false;
	}

	/**
	 * Selects the first item from index start on, going by step, that is active and not focused.
	 * Keeps the selection when there is none.
	 */
	private void moveSelection(int start, int step) {
		for (int i = start; i >= 0 && i < items.size(); i += step) {
			ClipPanel item = (ClipPanel) items.elementAt(i);
			if (item.active && !item.focused) {
				selected = i;
				return;
			}
		}
	}
}
