package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * A set of named animations whose frames are regions of one PNG sheet. The .is.anim file is
 * big-endian: UTF sheetPath; short animCount; animCount x { UTF name; short frameCount;
 * frameCount x { short x, y, w, h } }. The names are read at once; the sheet is loaded when
 * loadNow is set, by load(), or on the first draw, and unload() drops it again.
 */
public final class AnimFile {

	private String sheetPath;
	private Image sheet;
	private Hashtable anims = new Hashtable();

	/**
	 * The first and the last flag are not used.
	 */
	public AnimFile(String path, boolean a, boolean loadNow, boolean c)
	{
		try
		{
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
			sheetPath = in.readUTF();
			int count = in.readShort();
			for(int i = 0; i < count; i++)
			{
				String name = in.readUTF();
				// Four shorts per frame: x, y, width, height.
				short[] frames = new short[in.readShort() * 4];
				for(int j = 0; j < frames.length; j++)
					frames[j] = in.readShort();
				// Every animation keeps this file, so a load or unload here counts for all of
				// them. A repeated name replaces the earlier entry.
				anims.put(name, new Animation(this, null, frames));
			}
			in.close();
		}
		catch(IOException e)
		{
			throw new RuntimeException(path);
		}
		if(loadNow)
			load();
	}

	/**
	 * Null when the file has no animation of that name.
	 */
	public final Animation getAnim(String name)
	{
		return (Animation)anims.get(name);
	}

	public final void load()
	{
		// Does nothing while the sheet is held; after unload() the next draw reads it again from
		// the resource.
		if(sheet == null)
			sheet = loadImage(sheetPath);
	}

	public final void unload()
	{
		sheet = null;
	}

	final Image sheet()
	{
		load();
		return sheet;
	}

	/**
	 * Null when the image is missing or cannot be read.
	 */
	public static final Image loadImage(String path)
	{
		try
		{
			// Callers must handle a null image.
			return Image.createImage(path);
		}
		catch(IOException e)
		{
			return null;
		}
	}
}
