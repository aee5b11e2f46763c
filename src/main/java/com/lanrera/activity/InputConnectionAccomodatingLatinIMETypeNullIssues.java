/*
 * Gives an input method a connection for a view that holds no real text. From API 14, the method
 * sees a fixed editable full of slash characters with the cursor at its end, so there is always
 * text before the cursor for a delete to act on. On API 14 to 18, deleting one character before
 * the cursor becomes a DEL key press and release. Everything else goes to BaseInputConnection.
 */
package com.lanrera.activity;

import android.os.Build;
import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

public class InputConnectionAccomodatingLatinIMETypeNullIssues extends BaseInputConnection
{
	/**
	 * Built on the first getEditable call and reused for the life of this connection, so its text
	 * and selection carry over between calls.
	 */
	Editable myEditable = null;

	public InputConnectionAccomodatingLatinIMETypeNullIssues(View targetView, boolean fullEditor) 
	{
		super(targetView, fullEditor);
	}
	
	/**
	 * Seed text for the editable; its length sets where the cursor starts.
	 */
	public static final String slash1024Times = "////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////";
	
	@Override
	public Editable getEditable()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			if (myEditable==null)
			{
				myEditable = Editable.Factory.getInstance().newEditable(slash1024Times);
				// A collapsed selection at the very end makes the whole seed count as text before
				// the cursor.
				Selection.setSelection(myEditable,slash1024Times.length());
			}
			return myEditable;
		}
		else
		{
			return super.getEditable();
		}
	}
	
	@Override
	public boolean deleteSurroundingText(int beforeLength, int afterLength)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && beforeLength == 1 && afterLength == 0)
		{
			// Down is sent first, and up only if down was accepted, because && short-circuits; the
			// result is true only when both were accepted.
			return super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) && super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
		}
		// Multi-character or forward deletes, and any delete on API 19 or later, keep the base
		// behavior.
		return super.deleteSurroundingText(beforeLength, afterLength);
	}
}
