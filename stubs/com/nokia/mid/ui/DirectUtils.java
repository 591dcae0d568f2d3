package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the phone vendor's UI API, which no registry serves: only the call the game makes.
 * Hands out a DirectGraphics that draws through the given MIDP Graphics.
 */
public class DirectUtils {

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
