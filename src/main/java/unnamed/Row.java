package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Places widgets along one axis (1 horizontal, 2 vertical) by the position of their centres, each
 * centred across the axis. Children's bounds are relative to the row.
 */
public class Row extends Screen {

	private int axis;
	private Vector children = new Vector();
	private Vector centres = new Vector();

	public Row(int axis) {
		this.axis = axis;
	}

	/**
	 * centre is the distance of the widget's centre from the row's start along the axis.
	 */
	public final void add(Widget widget, int centre) {
		children.addElement(widget);
		centres.addElement(new Integer(centre));
	}

	public void show() {
		for (int i = 0; i < children.size(); i++) {
			Rect r = ((Widget) children.elementAt(i)).bounds;
			int centre = ((Integer) centres.elementAt(i)).intValue();
			// Any axis other than 1 is laid out vertically.
			if (axis == 1) {
				// A centre of 40 and a width of 20 give left 30; with an odd width the extra pixel
				// falls after the centre.
				r.left = (short) (centre - r.width / 2);
				// A child larger than the row gets a negative offset and sticks out on both sides.
				r.top = (short) ((bounds.height - r.height) / 2);
			} else {
				r.left = (short) ((bounds.width - r.width) / 2);
				r.top = (short) (centre - r.height / 2);
			}
		}
	}

	public void hide() {
	}

	public void update() {
	}

	public void paint(Graphics g) {
		for (int i = 0; i < children.size(); i++) {
			paintChild(g, (Widget) children.elementAt(i));
		}
	}

	public boolean handleKeys(int keys, int keyCode) {
		return false;
	}
}
