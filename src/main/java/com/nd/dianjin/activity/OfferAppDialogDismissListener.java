/*
 * Dismisses the download dialog and sets the adapter's visible flag back to true, so the install
 * button accepts taps again.
 */
package com.nd.dianjin.activity;

import android.content.DialogInterface;

/** Dismisses the download dialog. */
final class OfferAppDialogDismissListener implements  	DialogInterface.OnClickListener  {
	
	private OfferAppAdapter adapter;
	  
	OfferAppDialogDismissListener(OfferAppAdapter adapter) {
        this.adapter = adapter;
	}
    public final void onClick(DialogInterface dialog, int whichButton) {
	    		adapter.visible = true;
	    		dialog.dismiss();
  }
}
