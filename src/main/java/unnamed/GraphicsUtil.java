/*
 * Holds static drawing helpers for a Graphics context, using 16.16 fixed point arithmetic instead
 * of floats in drawSine and blendColor. setColor records the opaque color it sets so that
 * fillTriangle2, which draws through the DirectGraphics extension, fills with the same color;
 * setColor must be called before fillTriangle2.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

/**
 * Misc. drawing utility methods.
 */
public final class GraphicsUtil {
	
	private static int currentColor = -1;
	
	static { 
		int[] is = new int[] {3,3};
	}

	/**
	 * Draws a curve of scale line segments around the center point,
	 * using BitUtil.wrapCoord and fixed point math.
	 */
	public static final void drawSine(Graphics g, int centerX, int centerY, int amplitude, int scale) {
		int x = 0;
		int y = 0;
		int lx, ly;
		int t;

		//convert vars to fixed point
		amplitude = amplitude<0 ? -(-amplitude<<16) : amplitude<<16;
		// step is 2^40 / (scale << 16) = 2^24 / scale, so i * step reaches 256.0 in fixed point at
		// i = scale; with scale 4, step is 64.0 and t runs 0, 64.0, 128.0, 192.0, 256.0. A zero
		// scale divides by zero.
		final int step = (int)((1L<<40) / (scale<0 ? -(-scale<<16) : scale<<16)); //fixed point 1/scale
		
		for (int i = 0; i<=scale; i++) {
			lx = x;
			ly = y;
			
			t = i<0 ? -(-i<<16) : i<<16; //convert i to fixed point
			t = ((t^step)&0x8000000) != 0 ? -((int)(((long)(-t) * step)>>16)) : (int)(((long)t * step)>>16);
			x = BitUtil.wrapCoord(t);
			// y samples the same function 64.0 (1 << 22) further along than x.
			y = BitUtil.wrapCoord(t+(1<<22));
			x = ((x^amplitude)&0x8000000) != 0 ? -((int)(((long)(-x) * amplitude)>>16)) : (int)(((long)x * amplitude)>>16);
			y = ((y^amplitude)&0x8000000) != 0 ? -((int)(((long)(-y) * amplitude)>>16)) : (int)(((long)y * amplitude)>>16);
			
			// Shifting the magnitude and restoring the sign truncates toward zero for negative
			// values too.
			x = centerX + (x<0 ? -(-x>>16) : x>>16); //convert to int
			y = centerY + (y<0 ? -(-y>>16) : y>>16); //convert to int
			
			// The first point only seeds lx and ly, so scale + 1 points give scale segments.
			if (i>0) g.drawLine(lx, ly, x, y);			
		}
	}
	
	public static final void drawCross(Graphics g, int x, int y) {
		g.drawLine(x-1, y, x+1, y);
		g.drawLine(x, y-1, x, y+1);
	}
	
	public static final void setColor(Graphics g, int argb) {
		// OR-ing in 255 << 24 forces the alpha byte to opaque whatever argb holds.
		currentColor = (255 << 24) | (argb);
		g.setColor(currentColor);
	}
	
	public static final void fillTriangle2(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
		DirectGraphics dG = DirectUtils.getDirectGraphics(g);
		dG.fillTriangle(x1, y1, x2, y2, x3, y3, currentColor);
	}

	/**
	 * Blends between two colors; colorPctHex is a fixed point fraction applied to every channel.
	 */
	public static final int blendColor(final int colorPctHex, final int bottomColor, final int topColor) {
		//red
		int tempRGB = ((topColor >> 16) & 0xFF) - ((bottomColor >> 16) & 0xFF);
		// Each channel computes bottom + (top - bottom) * colorPctHex with colorPctHex as a 16.16
		// fraction: 0x8000 with bottom 32 and top 160 gives 32 + 128 * 0.5 = 96, and 0x10000
		// yields the top channel. The returned value carries no alpha bits.
		tempRGB = tempRGB<0 ? -(-tempRGB<<16) : tempRGB<<16;
		tempRGB = ((tempRGB^colorPctHex)&0x8000000) != 0 ? -((int)(((long)(-tempRGB) * colorPctHex)>>16)) : (int)(((long)tempRGB * colorPctHex)>>16);
		tempRGB = tempRGB<0 ? -(-tempRGB>>16) : tempRGB>>16;
		tempRGB += (bottomColor >> 16) & 0xFF;
		tempRGB = tempRGB & 0xff;
		int RGBValue = tempRGB << 16;
		
		//green
		tempRGB = ((topColor >> 8) & 0xFF) - ((bottomColor >> 8) & 0xFF);
		tempRGB = tempRGB<0 ? -(-tempRGB<<16) : tempRGB<<16;
		tempRGB = ((tempRGB^colorPctHex)&0x8000000) != 0 ? -((int)(((long)(-tempRGB) * colorPctHex)>>16)) : (int)(((long)tempRGB * colorPctHex)>>16);
		tempRGB = tempRGB<0 ? -(-tempRGB>>16) : tempRGB>>16;
		tempRGB += (bottomColor >> 8) & 0xFF;
		tempRGB = tempRGB & 0xff;
		RGBValue |= tempRGB << 8; 	
		
		//blue
		tempRGB = ((topColor) & 0xFF) - ((bottomColor) & 0xFF);
		tempRGB = tempRGB<0 ? -(-tempRGB<<16) : tempRGB<<16;
		tempRGB = ((tempRGB^colorPctHex)&0x8000000) != 0 ? -((int)(((long)(-tempRGB) * colorPctHex)>>16)) : (int)(((long)tempRGB * colorPctHex)>>16);
		tempRGB = tempRGB<0 ? -(-tempRGB>>16) : tempRGB>>16;
		tempRGB += (bottomColor) & 0xFF;
		tempRGB =  tempRGB & 0xff;
		RGBValue |= tempRGB;
		return RGBValue;
	}
	
}
