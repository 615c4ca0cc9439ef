/*
 * Progress dialog in the PopupDialog style that drives the pb_downloaded progress bar found in its
 * content. Pressing back asks for confirmation in an AlertDialog; yes closes both dialogs, and no
 * keeps the progress dialog. If the owner is gone or finishing, it closes with no prompt. The
 * progress methods do nothing, or return 0, when the layout has no such bar.
 */
package com.telsatia.lib.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;

import com.telsatia.lib.R;
import com.telsatia.lib.manager.YGLogManager;

public class YGProgressDialog extends Dialog
{
	boolean mDismissed;
	private ProgressBar mProgressBar = null;
	private AlertDialog mdlgConfirmation = null;
	
	public YGProgressDialog(Context context, int resid)
	{
		super(context, R.style.PopupDialog);
		
		Activity activity = (Activity)context;
		this.setOwnerActivity(activity);
		
		mDismissed = false;
		// Content must be set before initControls, because findViewById searches the content view.
		this.setContentView(resid);
		initControls();
	}
	
	public YGProgressDialog(Context context, View contentView)
	{
		super(context, R.style.PopupDialog);
		
		Activity activity = (Activity)context;
		this.setOwnerActivity(activity);
		
		mDismissed = false;
		this.setContentView(contentView);
		initControls();
	}
	
	private void initControls()
	{
		mProgressBar = (ProgressBar) findViewById(R.id.pb_downloaded);
	}
	
	protected void confirmCancel()
	{
		Activity activity = this.getOwnerActivity();
		// A prompt needs a live activity. Otherwise the dialog is dismissed directly.
		if(activity!=null && !activity.isFinishing())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(activity.getText(R.string.download_cancel_title));
			builder.setMessage(activity.getText(R.string.download_cancel_text));
			
			builder.setPositiveButton(android.R.string.yes,
				 	new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Clearing the reference stops onDetachedFromWindow from dismissing the
						// prompt a second time.
						mdlgConfirmation = null;
						
						dismiss();
					}
				});
			
			builder.setNegativeButton(android.R.string.no,
				 	new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mdlgConfirmation = null;
					}
				});
			
			mdlgConfirmation = builder.create();
			mdlgConfirmation.show();
			
			YGLogManager.getInstance().addLog("air.download.cancel.prompt", "", System.currentTimeMillis());
		}
		else
		{
			this.dismiss();
		}
	}
	
	public int getProgress()
	{
		if(mProgressBar!= null) return mProgressBar.getProgress();
		else return 0;
	}
	
	@Override
	public void onBackPressed()
	{
		confirmCancel();
	}
	
	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		
		// Closes a still-open prompt when the progress dialog leaves its window, so the prompt
		// does not outlive it.
		if(mdlgConfirmation!=null) {
			mdlgConfirmation.dismiss();
			mdlgConfirmation = null;
		}
	}
	
	public void setMax(int max)
	{
		if(mProgressBar!=null) mProgressBar.setMax(max);
	}
	
	public void setProgress(int progress)
	{
		if(mProgressBar!=null) mProgressBar.setProgress(progress);
	}
	
	public void updateProgress(int dProgress)
	{
		// ProgressBar clamps to its range, so with max 100 and progress 95, adding 10 gives 100.
		if(mProgressBar!=null) mProgressBar.setProgress(mProgressBar.getProgress()+dProgress);
	}	
}
