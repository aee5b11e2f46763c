/*
 * Shows the frame bitmap of the shared GoDBWrap in GoDBVMActivity.gWrap, and hands the keyboard a
 * TYPE_NULL input connection. The first surfaceCreated builds that wrapper from the activity's
 * size, path and device fields, links it back to the activity and starts it. Later surface
 * creations only ask the wrapper for a full repaint. onDraw reads the sizes and the copy bitmap
 * under the activity's lock. setGActivity must run before the surface is created or drawn, because
 * both paths dereference gVmActivity.
 */
package com.lanrera.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.lanrera.embedbrow.GoDBWrap;

public class GView extends SurfaceView implements SurfaceHolder.Callback
{
    /**
     * Supplies the lock, both sizes, the app path and the device string; it stays null until
     * setGActivity is called.
     */
    GoDBVMActivity gVmActivity;
	
	public GView(Context context)
    {
        super(context);
        getHolder().addCallback(this);
        request();
        // SurfaceView skips onDraw by default; clearing this flag lets onDraw paint the bitmap
        // into the view.
        setWillNotDraw(false);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
    }
	
	public GView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        getHolder().addCallback(this);
        request();
        setWillNotDraw(false);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
    }
	
	public void setGActivity(GoDBVMActivity activity)
    {
    	gVmActivity = activity;
    }
	
	public void request()
    {
		// A focusable view can take focus and so receive key and input-method events.
		setFocusable(true);
    }
    
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld)
    {
        
    }
    
    /**
     * These are shared by every onDraw call rather than allocated per frame, and the paint's
     * filtering smooths the scaled case.
     */
    Paint paint = new Paint();
    Rect src = new Rect();
    Rect dst = new Rect();
    
    public void onDraw(Canvas canvas)
    {
    	if (GoDBVMActivity.gWrap!=null&&GoDBVMActivity.gWrap.mBitmap!=null)
    	{
    		synchronized (gVmActivity.lock)
    		{
    			// The bitmap is scaled only when both dimensions differ: with godbW 480 and godbH
    			// 800 on a 720 by 1280 screen, the 480x800 source is stretched to 720x1280, a
    			// factor of 1.5 each way.
    			if (gVmActivity.godbW!=gVmActivity.deviceScrWidth && gVmActivity.godbH!=gVmActivity.deviceScrHeight)
                {
                	src.set(0,0,gVmActivity.godbW,gVmActivity.godbH);
    				dst.set(0,0,gVmActivity.deviceScrWidth,gVmActivity.deviceScrHeight);
                    canvas.drawBitmap(GoDBVMActivity.gWrap.mBitmapCopy, src, dst, paint);
                }else{
                	// When either dimension matches, getClipBounds fills src with the area being
                	// redrawn, and that area is copied one to one with no paint.
                	canvas.getClipBounds(src);
                	canvas.drawBitmap(GoDBVMActivity.gWrap.mBitmapCopy, src, src, null);
                }
            }
    	}
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
    {
    	
    }

    public void surfaceCreated(SurfaceHolder holder)
    {
    	if (GoDBVMActivity.gWrap==null)
    	{
    		GoDBVMActivity.gWrap = new GoDBWrap(gVmActivity.godbW, gVmActivity.godbH, gVmActivity.appPath, gVmActivity.deviceStr, false);
            GoDBVMActivity.gWrap.setGoDBIfc(gVmActivity);
            GoDBVMActivity.gWrap.startGoDB();
    	}else
    	{
    		// The wrapper already exists, so it is asked to repaint the whole godbW by godbH area
    		// instead of being started again.
    		GoDBVMActivity.gWrap.paintCB(0,0,0,gVmActivity.godbW,gVmActivity.godbH);
    	}
    }

    public void surfaceDestroyed(SurfaceHolder holder)
    {
    
    }
    
	public InputConnection onCreateInputConnection (EditorInfo outAttrs) 
	{
        BaseInputConnection fic = new InputConnectionAccomodatingLatinIMETypeNullIssues(this, false);
        outAttrs.actionLabel = null;
        // TYPE_NULL tells the keyboard there is no editable text here, so typing should come as
        // key events through the connection above.
        outAttrs.inputType = InputType.TYPE_NULL;
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;
        return fic;
    }
}
