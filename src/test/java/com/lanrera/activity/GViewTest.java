package com.lanrera.activity;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;

import com.lanrera.embedbrow.GoDBWrap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class GViewTest
{
	/** Launches the app and plays the surface's part; godbW/godbH of 0 keep the screen size. */
	public static GoDBVMActivity startApp(int godbW, int godbH)
	{
		// gWrap is static and outlives each activity; a second surfaceCreated keeps an existing
		// engine (asserted below), so it must be cleared for the new size to take effect.
		GoDBVMActivity.gWrap = null;
		GoDBVMActivity activity = Robolectric.buildActivity(GoDBVMActivity.class).setup().get();
		// Set after setup() but before surfaceCreated, because the engine is built with these
		// sizes only once the surface exists.
		if (godbW > 0)
		{
			activity.godbW = godbW;
			activity.godbH = godbH;
		}
		GView view = activity.findViewById(R.id.gview);
		view.surfaceCreated(((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder());
		return activity;
	}
	
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void drawsThePageThatTheEnginePainted()
	{
		GoDBVMActivity activity = startApp(0, 0);
		assertTrue(GoDBVMActivity.isActive);
		assertEquals(activity.deviceScrWidth, GoDBVMActivity.gWrap.mBitmap.getWidth());
		assertEquals(activity.deviceScrHeight, GoDBVMActivity.gWrap.mBitmap.getHeight());
		int page = GoDBVMActivity.gWrap.mBitmap.getPixel(0, 0);
		assertNotEquals(0, page);
		
		// Same size: only the clip area is copied, one to one.
		Bitmap screen = Bitmap.createBitmap(activity.deviceScrWidth, activity.deviceScrHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		// With a 100x100 clip, (50,50) must take the page colour and (150,150) must stay 0, so
		// nothing outside the clip is drawn.
		canvas.clipRect(0, 0, 100, 100);
		activity.gView.onDraw(canvas);
		assertEquals(page, screen.getPixel(50, 50));
		assertEquals(0, screen.getPixel(150, 150));
		
		// A second surface repaints through the same engine.
		GoDBWrap first = GoDBVMActivity.gWrap;
		// A null holder passes here because an engine already exists and is reused.
		activity.gView.surfaceCreated((android.view.SurfaceHolder) null);
		assertSame(first, GoDBVMActivity.gWrap);
		
		// Both sizes differ: the half-size page is scaled onto the whole screen.
		activity = startApp(activity.deviceScrWidth / 2, activity.deviceScrHeight / 2);
		assertEquals(activity.deviceScrWidth / 2, GoDBVMActivity.gWrap.mBitmap.getWidth());
		// Clears the earlier draw so the corner pixel can only come from this one.
		screen.eraseColor(0);
		activity.gView.onDraw(new Canvas(screen));
		// A pixel near the bottom-right corner lies outside the half-size page, so it has the page
		// colour only if the page was scaled up.
		assertEquals(page, screen.getPixel(activity.deviceScrWidth - 5, activity.deviceScrHeight - 5));
	}
	
	@Test
	public void softKeyboardBackspaceAlwaysHasTextToDelete()
	{
		GoDBVMActivity activity = startApp(0, 0);
		EditorInfo info = new EditorInfo();
		BaseInputConnection ic = (BaseInputConnection) activity.gView.onCreateInputConnection(info);
		assertEquals(InputType.TYPE_NULL, info.inputType);
		assertEquals(EditorInfo.IME_ACTION_DONE, info.imeOptions);
		Editable editable = ic.getEditable();
		// 1024 slashes, with the cursor at the end; one delete leaves 1023, so a backspace always
		// has a character to remove.
		assertEquals(new String(new char[1024]).replace('\0', '/'), editable.toString());
		assertEquals(1024, Selection.getSelectionStart(editable));
		assertTrue(ic.deleteSurroundingText(1, 0));
		assertEquals(1023, ic.getEditable().length());
	}
}
