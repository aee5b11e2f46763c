/*
 * STAND-IN for the GoDB engine, a native script engine and page renderer that is not part of this
 * code. It keeps the members that the app calls: it paints the whole page one plain colour, logs
 * notifications under tag "GoDB" and reads config vars from config.txt beside the entry page.
 */
package com.lanrera.embedbrow;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class GoDBWrap
{
	public int tbc = 0;
	public Bitmap mBitmap;
	public Bitmap mBitmapCopy;
	
	String appPath;
	GoDBIfc ifc;
	
	// deviceStr and the last flag are handed to the real engine; the stand-in has no use for them.
	public GoDBWrap(int width, int height, String appPath, String deviceStr, boolean flag)
	{
		this.appPath 	= appPath;
		mBitmap 		= Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mBitmapCopy 	= Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}
	
	public void setGoDBIfc(GoDBIfc ifc)
	{
		this.ifc = ifc;
	}
	
	public void startGoDB()
	{
		mBitmap.eraseColor(0xFF2E7D32);
		paintCB(tbc, 0, 0, mBitmap.getWidth(), mBitmap.getHeight());
	}
	
	public void paintCB(int tbc, int x, int y, int w, int h)
	{
		ifc.repaint(x, y, w, h);
	}
	
	public void postNotify(int tbc, int code, int subCode, String name, String value)
	{
		Log.i("GoDB", tbc + " " + code + " " + subCode + " " + name + " " + value);
	}
	
	// Line n (from 0) of config.txt in the entry page's folder, "" when there is none.
	public String getConfigVar(int tbc, int n)
	{
		try
		{
			List<String> lines = Files.readAllLines(new File(new File(appPath).getParentFile(), "config.txt").toPath(), StandardCharsets.UTF_8);
			return n < lines.size() ? lines.get(n) : "";
		}catch(Exception e)
		{
			return "";
		}
	}
}
