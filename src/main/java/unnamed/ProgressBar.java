/*
 * Draws a bordered bar whose filled thumb shows a window of pageSize within maxValue, starting at
 * currentValue; since both default to the screen height, a fresh bar's thumb fills its track.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends Widget {
	private int orientation;
	public int maxValue = GameScreen.screenHeight;
	public int currentValue = 0;
	public int pageSize = GameScreen.screenHeight;
	public int borderColor = -5263441;
	public int backColor = -5263441;
	public int fillColor = -1;
	public int borderWidth = 1;

	public ProgressBar(int arg1) {
		orientation = arg1;
	}

	public final void setValue(int newValue) {
		// Keeps currentValue in 0..maxValue - pageSize: with 400 and 100, 350 becomes 300.
		currentValue = newValue < 0 ? 0 : (newValue > maxValue - pageSize ? maxValue - pageSize : newValue);
	}

	public final void paint(Graphics arg1) {
		// Draws nothing when pageSize exceeds maxValue.
		if (maxValue >= pageSize) {
			arg1.setClip(bounds.left, bounds.top, bounds.width, bounds.height);
			Animation.clipDirty = true;
			arg1.setColor(borderColor);

			int loopIndex;
			for (loopIndex = 0; loopIndex < borderWidth; ++loopIndex) {
				arg1.drawRect(bounds.left + loopIndex, bounds.top + loopIndex, bounds.width - 1 - loopIndex * 2,
						bounds.height - 1 - loopIndex * 2);
			}

			arg1.setColor(backColor);
			arg1.fillRect(bounds.left + borderWidth, bounds.top + borderWidth, bounds.width - borderWidth * 2,
					bounds.height - borderWidth * 2);
			arg1.setColor(fillColor);
			// orientation 1 is horizontal, anything else vertical
			if (orientation == 1) {
				// Thumb offset and length scale by track/maxValue: a 100-pixel track with maxValue
				// 400, pageSize 100 and currentValue 300 starts 75 pixels in and is 25 long.
				arg1.fillRect(bounds.left + borderWidth + currentValue * (bounds.width - borderWidth * 2) / maxValue,
						bounds.top + borderWidth, pageSize * (bounds.width - borderWidth * 2) / maxValue,
						bounds.height - borderWidth * 2);
			} else {
				arg1.fillRect(bounds.left + borderWidth,
						bounds.top + borderWidth + currentValue * (bounds.height - borderWidth * 2) / maxValue,
						bounds.width - borderWidth * 2, pageSize * (bounds.height - borderWidth * 2) / maxValue);
			}

		}
	}
}
