package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Bitmap font: frame c - 32 of the glyph animation is the glyph of character c, for ASCII 32..95.
 * Lower case is drawn as upper case and other characters as a space. Frames 64..127 are the
 * glyphs' shadows, drawn shadow pixels right of and below the glyph when shadow is not 0.
 */
public final class BitmapFont {

	/**
	 * Pixels added between two glyphs.
	 */
	public int spacing;
	/**
	 * Shadow offset in pixels, 0 for none.
	 */
	public int shadow;
	/**
	 * Vertical shift of the drawn text.
	 */
	public int offset;
	private Animation glyphs;

	public BitmapFont(AnimFile file, String animName)
	{
		glyphs = file.getAnim(animName);
	}

	/**
	 * Shares the glyphs and starts with the same settings.
	 */
	public BitmapFont(BitmapFont font)
	{
		glyphs = font.glyphs;
		spacing = font.spacing;
		shadow = font.shadow;
		offset = font.offset;
	}

	private static int glyph(char c)
	{
		// Lower case is drawn with the upper-case glyph.
		if(c >= 'a' && c <= 'z')
			c -= 32;
		// Anything outside 32..95 gets frame 0, the space.
		return c < 32 || c > 95 ? 0 : c - 32;
	}

	public final short stringWidth(String s)
	{
		int w = 0;
		for(int i = 0; i < s.length(); i++)
			w += glyphs.frameWidth(glyph(s.charAt(i))) + spacing;
		// The spacing after the last glyph is taken back; an empty string is 0 wide.
		return (short)(s.length() > 0 ? w - spacing : 0);
	}

	public final short getHeight()
	{
		return glyphs.frameHeight(0);
	}

	/**
	 * Distance from one line of text to the next.
	 */
	public final short lineHeight()
	{
		return (short)(glyphs.frameHeight(0) + 1);
	}

	/**
	 * Draws s with its top left corner at (x, y), clipped to clip.
	 */
	public final void drawString(Graphics g, String s, int x, int y, Rect clip)
	{
		g.setClip(clip.left, clip.top, clip.width, clip.height);
		// The clip stays narrowed after the call, so the caller resets it before drawing
		// unclipped.
		Animation.clipDirty = true;
		y += offset;
		for(int i = 0; i < s.length(); i++)
		{
			int f = glyph(s.charAt(i));
			if(shadow != 0)
				glyphs.draw(g, f + 64, x + shadow, y + shadow);
			glyphs.draw(g, f, x, y);
			x += glyphs.frameWidth(f) + spacing;
		}
	}
}
