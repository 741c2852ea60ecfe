/*
 * Hosts the renderer in a GLSurfaceView and forwards touch input to it as native calls. Each touch
 * event is copied into shared static arrays of up to ten slots, with positions divided by the
 * view's current width and height and a previous position kept per slot for move events.
 * Multi-touch pointer down and up events are split into a single-pointer began or ended call plus
 * a moved call for the other pointers. onLayout records the laid-out size, which
 * setSizeAsPercentOfOriginal scales to fix the surface buffer size.
 */
package com.evtetec.common;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WMWView extends GLSurfaceView {
    private WMWRenderer _renderer;
    /**
     * The arrays hold this many pointers; onTouchEvent asserts that an event has no more.
     */
    private final static int MAX_TOUCHES = 10;
    /**
     * Static, so every view shares one set of touch slots; the same arrays are handed to the
     * renderer after each copy.
     */
    private static float[] _xPos = new float[MAX_TOUCHES];
    private static float[] _yPos = new float[MAX_TOUCHES];
    private static float[] _xLastPos = new float[MAX_TOUCHES];
    private static float[] _yLastPos = new float[MAX_TOUCHES];
    private static int[] _ids = new int[MAX_TOUCHES];
    /**
     * Laid-out size recorded by onLayout; before layout getWidth and getHeight return 0, so that
     * is what the constructor stores.
     */
    private static int _originalWidth;
    private static int _originalHeight;

    private final Logger log = LoggerFactory.getLogger(getClass());

    public WMWView(Context context, String filename)
	{
		super(context);
		_originalWidth = getWidth();
        _originalHeight = getHeight();
        log.trace("Creating WMWRenderer");
		// Display density from resources goes to the renderer, which passes it on to rendererInit.
		_renderer = new WMWRenderer(context, getResources().getDisplayMetrics().density);
        setRenderer(_renderer);
        
        
	}
	public WMWRenderer getRenderer()
	{
		return _renderer;
	}
	/**
	 * Fills slots from 0 upward with every pointer except excludePointerIndex (-1 keeps all): with
	 * three pointers and index 1 excluded, pointers 0 and 2 land in slots 0 and 1. The last
	 * position comes from the oldest historical sample when there is one, else it is whatever the
	 * slot held from the previous copy, which may belong to another pointer.
	 */
	private final void copyTouches(MotionEvent event, final int excludePointerIndex)
    {
        int pointerIndex = 0;
        for(int i=0; i<event.getPointerCount(); i++)
        {
            if(i != excludePointerIndex)
            {
                if(event.getHistorySize() >=1)
                {
                    _xLastPos[pointerIndex] = event.getHistoricalX(i, 0)/getWidth();
                    _yLastPos[pointerIndex] = event.getHistoricalY(i, 0)/getHeight();
                }
                else
                {
                    _xLastPos[pointerIndex] = _xPos[pointerIndex];
                    _yLastPos[pointerIndex] = _yPos[pointerIndex];
                }
                // Dividing by the current view size gives values from 0 to 1: x = 540 on a view
                // 1080 pixels wide gives 0.5.
                _xPos[pointerIndex] = event.getX(i)/getWidth();
                _yPos[pointerIndex] = event.getY(i)/getHeight();

                _ids[pointerIndex] = event.getPointerId(i);

                pointerIndex++;
            }
        }
    }

    /**
     * Writes one pointer into slot 0 only, with the same last-position rule as copyTouches, for
     * calls that report a single pointer.
     */
    private final void copyTouch(MotionEvent event, int pointerIndex)
    {
        if(event.getHistorySize() >=1)
        {
            _xLastPos[0] = event.getHistoricalX(pointerIndex, 0)/getWidth();
            _yLastPos[0] = event.getHistoricalY(pointerIndex, 0)/getHeight();
        }
        else
        {
            _xLastPos[0] = _xPos[0];
            _yLastPos[0] = _yPos[0];
        }
        _xPos[0] = event.getX(pointerIndex)/getWidth();
        _yPos[0] = event.getY(pointerIndex)/getHeight();

        _ids[0] = event.getPointerId(pointerIndex);
    }

    protected void onLayout (boolean changed, int left, int top, int right, int bottom)
    {
    	// The edges are relative to the parent, so the size is their difference.
    	_originalWidth = right - left;
    	_originalHeight = bottom - top;
    }

    public boolean onTouchEvent(final MotionEvent event)
    {
        // Pointer data coming from the OS
        // single pointer events are ACTION_DOWN, ACTION_MOVE, ACTION_UP
        // multi-point pointer events are ACTION_POINTER_DOWN, ACTION_POINTER_UP, ACTION_MOVE
        int maskedActionCode;
        int pointerId;
        int touchCount = event.getPointerCount();
        assert(touchCount <= MAX_TOUCHES);
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
        case MotionEvent.ACTION_DOWN:
            copyTouches(event, -1);
            _renderer.rendererTouchBegan(touchCount, _xPos, _yPos, _ids);
            break;

        case MotionEvent.ACTION_UP:
            copyTouches(event, -1);
            _renderer.rendererTouchEnded(touchCount, _xPos, _yPos, _ids);
            break;

        case MotionEvent.ACTION_MOVE:
            copyTouches(event, -1);
            _renderer.rendererTouchMoved(touchCount, _xPos, _yPos, _xLastPos, _yLastPos, _ids);
            break;

        case MotionEvent.ACTION_POINTER_DOWN:
            maskedActionCode = event.getAction();
            // The action's upper byte holds the index of the pointer that changed, so pointerId
            // here is an index: action 0x0105 masks to 0x0100 and shifts by 8 to 1.
            pointerId = (maskedActionCode & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

            copyTouch(event, pointerId);
            _renderer.rendererTouchBegan(1, _xPos, _yPos, _ids);
            // Slot 0 gets back the position copyTouch moved to its last one, so the remaining
            // pointers are moved from where they were.
            _xPos[0] = _xLastPos[0];
            _yPos[0] = _yLastPos[0];

            copyTouches(event, pointerId);
            _renderer.rendererTouchMoved(touchCount-1, _xPos, _yPos, _xLastPos, _yLastPos, _ids);
            break;

        case MotionEvent.ACTION_POINTER_UP:
            maskedActionCode = event.getAction();
            pointerId = (maskedActionCode & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            
            // The moved call for the remaining pointers is sent first; copyTouch then overwrites
            // slot 0 with the lifted pointer for the ended call.
            copyTouches(event, pointerId);
            _renderer.rendererTouchMoved(touchCount-1, _xPos, _yPos, _xLastPos, _yLastPos, _ids);
                
            copyTouch(event, pointerId);
            _renderer.rendererTouchEnded(1, _xPos, _yPos, _ids);
            break;
                            
        default:
        }

        // Sleeps 20 ms on the UI thread after every event, which caps touch handling at about 50
        // events per second.
        SystemClock.sleep(20);

        // Every event is reported as handled, including actions the switch ignores.
        return true;
    }
    
    /**
     * percentSize is a fraction, not a percent: 0.5 on a 1080 by 1920 layout fixes the surface
     * buffer at 540 by 960, which the system scales to fill the view. It uses the size from the
     * last onLayout.
     */
    public void setSizeAsPercentOfOriginal(float percentSize)
    {
        int pixelWidth = (int) (_originalWidth * percentSize);
        int pixelHeight = (int) (_originalHeight * percentSize);
        Log.d("WMWJava", "Setting size width: [" + pixelWidth + "] height:[" + pixelHeight + "]");

        getHolder().setFixedSize(pixelWidth, pixelHeight);

    }

    /**
     * Both delegate to GLSurfaceView, which pauses or resumes its rendering thread; the owning
     * activity must call them from its own onPause and onResume.
     */
    public void onPause() {
           super.onPause();
    }
    public void onResume() {
           super.onResume();
    }

}
