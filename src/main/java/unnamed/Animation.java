package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames of one animation: regions of its file's sheet, or of its own image for a composite made
 * by create().
 */
public final class Animation {

	/**
	 * Set whenever a draw narrowed the Graphics clip; code that draws unclipped resets the clip and
	 * clears this.
	 */
	public static boolean clipDirty;

	public int frameCount;
	private AnimFile file;
	private Image image;
	/**
	 * x, y, width, height of each frame.
	 */
	private short[] frames;

	Animation(AnimFile file, Image image, short[] frames)
	{
		this.file = file;
		this.image = image;
		this.frames = frames;
		// Four shorts per frame, so frames.length must be a multiple of 4.
		frameCount = frames.length / 4;
	}

	/**
	 * A blank composite of the given total size, cut into frames side by side, to be filled by
	 * copyFrame.
	 */
	public static final Animation create(int w, int h, int frames)
	{
		short[] rects = new short[frames * 4];
		for(int i = 0; i < frames; i++)
		{
			// create(90, 20, 3) gives frames at x 0, 30 and 60, each 30 wide and 20 tall, all at y
			// 0; a width that does not divide leaves the right columns unused.
			rects[i * 4] = (short)(w / frames * i);
			rects[i * 4 + 2] = (short)(w / frames);
			rects[i * 4 + 3] = (short)h;
		}
		return new Animation(null, Image.createImage(w, h), rects);
	}

	public final short frameWidth(int frame)
	{
		return frames[frame * 4 + 2];
	}

	public final short frameHeight(int frame)
	{
		return frames[frame * 4 + 3];
	}

	/**
	 * Draws the frame with its top left corner at (x, y).
	 */
	public final void draw(Graphics g, int frame, int x, int y)
	{
		draw(g, frame, x, y, 0);
	}

	/**
	 * Same, clipped to clip = {x, y, width, height} unless clip is null.
	 */
	public final void draw(Graphics g, int frame, int x, int y, int[] clip)
	{
		if(clip != null)
		{
			g.setClip(clip[0], clip[1], clip[2], clip[3]);
			// The clip stays narrowed after this call, so later draws on g are cut to it until it
			// is reset.
			clipDirty = true;
		}
		draw(g, frame, x, y, 0);
	}

	/**
	 * Same, turned by a Sprite TRANS_ value.
	 */
	public final void draw(Graphics g, int frame, int x, int y, int transform)
	{
		// For a file animation, sheet() loads the sheet first if it was dropped.
		g.drawRegion(file != null ? file.sheet() : image, frames[frame * 4], frames[frame * 4 + 1], frames[frame * 4 + 2], frames[frame * 4 + 3], transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws frame srcFrame of src into frame dstFrame of this composite.
	 */
	public final void copyFrame(Animation src, int srcFrame, int dstFrame)
	{
		Graphics g = image.getGraphics();
		// Clipped to the target slot, so a source frame larger than the slot does not spill into
		// its neighbours.
		g.setClip(frames[dstFrame * 4], frames[dstFrame * 4 + 1], frames[dstFrame * 4 + 2], frames[dstFrame * 4 + 3]);
		src.draw(g, srcFrame, frames[dstFrame * 4], frames[dstFrame * 4 + 1]);
	}

	/**
	 * Loads the sheet for a series of copyFrame calls; endEdit drops it again.
	 */
	public final void beginEdit()
	{
		file.load();
	}

	public final void endEdit()
	{
		// Drops the sheet for every animation of the same file; their next draw loads it again.
		file.unload();
	}

	/**
	 * Drops the sheet of this animation's file (and so of all its animations).
	 */
	public final void release()
	{
		file.unload();
	}

	public final void load()
	{
		file.load();
	}
}
