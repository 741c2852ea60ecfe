/*
 * A MediaController that logs each Back key event it receives and otherwise hands every key event
 * unchanged to the standard controller.
 */
package com.evtetec.common.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.MediaController;

public class CustomMediaController extends MediaController
{
	Context mContext;

	public CustomMediaController(Context context)
	{
		// Passes true, the same as the two-argument constructor with useFastForward set.
		super(context, true);
		mContext=context;
	}
	
	public CustomMediaController(Context context, boolean useFastForward)
	{
		super(context, useFastForward);
		mContext=context;
	}

	public CustomMediaController(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext=context;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only logs; the event is not consumed here, so Back still reaches the superclass below.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			Log.e("WMM", "dispatchKeyEvent - CustomMediaController");
		}

		return super.dispatchKeyEvent(event);
	}
}
