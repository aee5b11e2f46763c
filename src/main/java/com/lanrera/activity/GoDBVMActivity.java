package com.lanrera.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.google.android.gcm.GCMRegistrar;
import com.lanrera.embedbrow.GoDBIfc;
import com.lanrera.embedbrow.GoDBWrap;

import java.io.File;

/**
 * Launcher activity: shows GView, which builds and starts the shared GoDBWrap once its surface
 * exists, and copies what the engine paints into the bitmap that GView draws.
 */
public class GoDBVMActivity extends Activity implements GoDBIfc
{
	public static GoDBWrap gWrap;
	public static boolean isActive = false;
	
	Object lock = new Object();
	int godbW;
	int godbH;
	int deviceScrWidth;
	int deviceScrHeight;
	String appPath;
	String deviceStr;
	GView gView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		isActive = true;
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		deviceScrWidth 	= dm.widthPixels;
		deviceScrHeight = dm.heightPixels;
		godbW 			= deviceScrWidth;
		godbH 			= deviceScrHeight;
		appPath 		= new File(getFilesDir(), "index.html").getAbsolutePath();
		deviceStr 		= Build.MODEL;
		
		setContentView(R.layout.main);
		gView = findViewById(R.id.gview);
		gView.setGActivity(this);
		
		GCMRegistrar.register(this, GConstants.GCM_PROJECT_ID_TMPL);
	}
	
	@Override
	protected void onDestroy()
	{
		isActive = false;
		super.onDestroy();
	}
	
	// Called by the engine, on any thread, once it has painted this rectangle of mBitmap.
	public void repaint(int x, int y, int w, int h)
	{
		int[] pixels = new int[w*h];
		synchronized (lock)
		{
			gWrap.mBitmap.getPixels(pixels, 0, w, x, y, w, h);
			gWrap.mBitmapCopy.setPixels(pixels, 0, w, x, y, w, h);
		}
		gView.postInvalidate();
	}
}
