package com.lanrera.embedbrow;

/**
 * The GoDB engine's call back into the app: the rectangle of mBitmap that it has painted.
 */
public interface GoDBIfc
{
	public void repaint(int x, int y, int w, int h);
}
