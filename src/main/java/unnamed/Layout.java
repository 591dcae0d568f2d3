package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Cells one after another along an axis (1 horizontal, 2 vertical), each with its own size along
 * the axis and the layout's full size across it. Cells' bounds are relative to the layout.
 */
public final class Layout extends Screen {

	private int axis;
	private Vector cells = new Vector();
	private int[] sizes = new int[0];

	public Layout(int axis) {
		this.axis = axis;
	}

	/**
	 * sizes stays parallel to cells: sizes[i] is the size of cell i.
	 */
	public final void add(Screen cell, int size) {
		cells.addElement(cell);
		int[] grown = new int[sizes.length + 1];
		System.arraycopy(sizes, 0, grown, 0, sizes.length);
		grown[sizes.length] = size;
		sizes = grown;
	}

	/**
	 * index must name a cell already added.
	 */
	public final void setColumnWidth(int index, int size) {
		sizes[index] = size;
	}

	/**
	 * Sizes every cell, then lays each one out. Columns narrower together than the layout are
	 * centred in it.
	 */
	public final void show() {
		int position = 0;
		if (axis == 1) {
			for (int i = 0; i < sizes.length; i++) {
				position += sizes[i];
			}
			// Vertical cells always start at 0. Width 240 with sizes 60 and 80 starts at 50; sizes
			// wider than the layout give a negative start.
			position = (bounds.width - position) / 2;
		}
		for (int i = 0; i < cells.size(); i++) {
			Screen cell = (Screen) cells.elementAt(i);
			if (axis == 1) {
				cell.bounds = new Rect(position, 0, sizes[i], bounds.height);
			} else {
				cell.bounds = new Rect(0, position, bounds.width, sizes[i]);
			}
			position += sizes[i];
			cell.show();
		}
	}

	public final void hide() {
	}

	public final void update() {
	}

	public final void paint(Graphics g) {
		for (int i = 0; i < cells.size(); i++) {
			paintChild(g, (Screen) cells.elementAt(i));
		}
	}

	public final boolean handleKeys(int keys, int keyCode) {
		return false;
	}
}
