/*
 * Single-line text widget whose bounds always match its text's measured size in its font, so
 * layout code can centre it by reading bounds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextLabel extends Widget {

	private BitmapFont font;
	public int align;
	public boolean visible;
	public String text;

	public TextLabel(BitmapFont font, String s)
	{
		align = 0;
		visible = true;
		this.font = font;
		setText(s);
	}

	public TextLabel(BitmapFont font, String s, int align)
	{
		this.align = 0;
		visible = true;
		this.font = font;
		this.align = align;
		setText(s);
	}

	/**
	 * The width and height are recomputed here, so callers can read bounds right after changing
	 * the text.
	 */
	public final void setText(String s)
	{
		text = s;
		super.bounds.width = font.stringWidth(text);
		super.bounds.height = font.getHeight();
	}

	public final void paint(Graphics g)
	{
		if(!visible)
			return;
		if(Animation.clipDirty)
		{
			g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
			Animation.clipDirty = false;
		}
		// Draws at the top-left of bounds, clipped to the viewport.
		font.drawString(g, text, super.bounds.left, super.bounds.top, GameScreen.viewport);
	}
}
