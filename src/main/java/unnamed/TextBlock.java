package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Runs of text, each in its own font, and inline animation frames, wrapped at spaces to the
 * block's width. "\n" breaks a line. The text can scroll up and is clipped to the bounds.
 */
public final class TextBlock extends Screen {

	/**
	 * Graphics anchor bits: 1 centres each line, 2 centres the text vertically.
	 */
	public int align = 0;
	/**
	 * Distance from one line to the next; 0 takes the tallest font or frame of each line.
	 */
	public int lineHeight = 0;
	/**
	 * Where the wrapped text lies, relative to bounds, set by show().
	 */
	public Rect viewRect = new Rect(0, 0, 0, 0);
	/**
	 * Scroll offset in pixels: 0 at the top, negative once scrolled down.
	 */
	public int scrollOffset = 0;
	/**
	 * Holds 16.16 fixed point, so small steps add up across calls; scrollOffset is its whole-pixel
	 * part.
	 */
	private int scrollY = 0;

	/**
	 * BitmapFont for a text run, Animation for a frame; values holds the String or the Integer frame.
	 */
	private Vector sources = new Vector();
	private Vector values = new Vector();
	private Vector pieces = new Vector();
	private int lineX, lineY, lineTallest, lineStart, widest;

	/**
	 * What one draw call paints: text in one font on one line, or one frame; x is relative to the
	 * bounds, y to the top of the text.
	 */
	private static final class Piece {
		Object source;
		Object value;
		int x;
		int y;
		int height;
	}

	public final void append(BitmapFont font, String text) {
		sources.addElement(font);
		values.addElement(text);
	}

	public final void addAnimation(Animation anim, int frame) {
		sources.addElement(anim);
		values.addElement(new Integer(frame));
	}

	public final void clear() {
		sources.removeAllElements();
		values.removeAllElements();
		pieces.removeAllElements();
		viewRect = new Rect(0, 0, 0, 0);
		scrollY = 0;
		scrollOffset = 0;
	}

	/**
	 * Wraps the runs into lines no wider than bounds.width, where a word allows it.
	 */
	public final void show() {
		pieces.removeAllElements();
		lineX = 0;
		lineY = 0;
		lineTallest = 0;
		lineStart = 0;
		widest = 0;
		for (int r = 0; r < sources.size(); r++) {
			if (sources.elementAt(r) instanceof Animation) {
				Animation anim = (Animation) sources.elementAt(r);
				int frame = ((Integer) values.elementAt(r)).intValue();
				if (lineX > 0 && lineX + anim.frameWidth(frame) > bounds.width) {
					newLine();
				}
				Piece piece = new Piece();
				piece.source = anim;
				piece.value = values.elementAt(r);
				piece.x = lineX;
				piece.height = anim.frameHeight(frame);
				pieces.addElement(piece);
				lineX += anim.frameWidth(frame);
				lineTallest = piece.height > lineTallest ? piece.height : lineTallest;
				continue;
			}
			BitmapFont font = (BitmapFont) sources.elementAt(r);
			String text = (String) values.elementAt(r);
			int i = 0;
			while (i < text.length()) {
				if (text.charAt(i) == '\n') {
					// An empty line still moves down by this font's height.
					lineTallest = font.lineHeight() > lineTallest ? font.lineHeight() : lineTallest;
					newLine();
					i++;
					continue;
				}
				// The next word with the spaces before it.
				int start = i;
				while (start < text.length() && text.charAt(start) == ' ') {
					start++;
				}
				int next = start;
				while (next < text.length() && text.charAt(next) != ' ' && text.charAt(next) != '\n') {
					next++;
				}
				String word = text.substring(i, next);
				// A word that does not fit starts a new line, without its spaces.
				if (lineX > 0 && next > start && lineX + font.stringWidth(word) > bounds.width) {
					newLine();
					word = text.substring(start, next);
				}
				// Text in the same font as the piece before it on the line joins that piece.
				Piece piece = pieces.size() > lineStart ? (Piece) pieces.lastElement() : null;
				if (piece != null && piece.source == font) {
					piece.value = (String) piece.value + word;
				} else {
					piece = new Piece();
					piece.source = font;
					piece.value = word;
					piece.x = lineX;
					piece.height = font.lineHeight();
					pieces.addElement(piece);
				}
				lineX = piece.x + font.stringWidth((String) piece.value);
				lineTallest = piece.height > lineTallest ? piece.height : lineTallest;
				i = next;
			}
		}
		// A trailing "\n" has already closed the line, so this adds no empty line.
		if (lineX > 0) {
			newLine();
		}
		viewRect.left = (short) ((align & 1) != 0 ? (bounds.width - widest) / 2 : 0);
		// Text taller than the bounds starts at the top instead of above it.
		viewRect.top = (short) ((align & 2) != 0 && lineY < bounds.height ? (bounds.height - lineY) / 2 : 0);
		viewRect.width = (short) widest;
		viewRect.height = (short) lineY;
	}

	/**
	 * Ends the line: puts its pieces at its height, centred if align asks for it.
	 */
	private void newLine() {
		for (int i = lineStart; i < pieces.size(); i++) {
			Piece piece = (Piece) pieces.elementAt(i);
			piece.y = lineY;
			if ((align & 1) != 0) {
				// Centring needs the line's final width, so it waits until the line ends.
				piece.x += (bounds.width - lineX) / 2;
			}
		}
		widest = lineX > widest ? lineX : widest;
		lineY += lineHeight > 0 ? lineHeight : lineTallest;
		lineTallest = 0;
		lineStart = pieces.size();
		lineX = 0;
	}

	public final void hide() {
	}

	public final void update() {
	}

	public final boolean handleKeys(int keys, int keyCode) {
		return false;
	}

	/**
	 * Moves the text by dy (16.16 pixels; negative scrolls down) and keeps it between its top and
	 * its end. Returns false when it could not move.
	 */
	public final boolean scroll(int dy) {
		int old = scrollY;
		scrollY += dy;
		// The lowest scroll, where the last line meets the bottom. For text shorter than the
		// bounds this is positive, and the next check pins scrollY to 0.
		int end = (bounds.height - viewRect.height) << 16;
		if (scrollY < end) {
			scrollY = end;
		}
		if (scrollY > 0) {
			scrollY = 0;
		}
		// The shift rounds down, so a scroll of -0.5 pixel (-32768) gives an offset of -1.
		scrollOffset = scrollY >> 16;
		return scrollY != old;
	}

	public final void paint(Graphics g) {
		int[] clip = {bounds.left, bounds.top, bounds.width, bounds.height};
		int top = bounds.top + viewRect.top + scrollOffset;
		for (int i = 0; i < pieces.size(); i++) {
			Piece piece = (Piece) pieces.elementAt(i);
			int y = top + piece.y;
			// Skips pieces wholly above or below the bounds; partly visible ones are drawn with
			// the bounds passed as their clip.
			if (y + piece.height <= bounds.top || y >= bounds.top + bounds.height) {
				continue;
			}
			if (piece.source instanceof BitmapFont) {
				((BitmapFont) piece.source).drawString(g, (String) piece.value, bounds.left + piece.x, y, bounds);
			} else {
				((Animation) piece.source).draw(g, ((Integer) piece.value).intValue(), bounds.left + piece.x, y, clip);
			}
		}
	}
}
