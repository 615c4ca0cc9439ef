/*
 * Full-screen translucent dialog with no title bar, showing either a layout inflated from a
 * resource id or a given view. The context becomes the owner activity. show is skipped when
 * mDismissed is set, and a BadTokenException from showing on an unusable window is caught and
 * routed to onStop.
 */
package com.telsatia.lib.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager.BadTokenException;

public class YGPopupDialog extends Dialog implements View.OnClickListener, View.OnTouchListener
{
	boolean mDismissed;
	private View mContentView = null;
	
	public YGPopupDialog(Context context, int contentView)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		
		// The context must be an Activity; any other context throws ClassCastException here.
		Activity activity = (Activity)context;
		this.setOwnerActivity(activity);
		
		mDismissed = false;
		this.setPopupContentView(contentView);
	}
	
	public YGPopupDialog(Context context, View contentView)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		
		Activity activity = (Activity)context;
		this.setOwnerActivity(activity);
		
		mDismissed = false;
		this.setPopupContentView(contentView);
	}
	
	private void initControls()
	{
	}
	
    public void onClick(View v)
    {
    }
    
    @Override
    protected void onStop()
    {
    	super.onStop();
    	
    }
    
   	private void setPopupContentView(int resId)
   	{
   		LayoutInflater inflater = LayoutInflater.from(getContext());
   		// Inflating with a null parent means the root element's layout parameters are not applied.
   		mContentView = inflater.inflate(resId, null);
   		this.setContentView(mContentView);	
   	}
   	
   	private void setPopupContentView(View view)
   	{
   		mContentView = view;
   		// A null view leaves the dialog without content.
   		if(mContentView!=null) this.setContentView(mContentView);
   	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Consumes every touch on any view this is registered on.
		return true;
	}
	
	@Override
	public void show()
	{
		try
		{
			if(!mDismissed) super.show();
		}
		catch(BadTokenException e)
		{
			onStop();
		}
	}
}
