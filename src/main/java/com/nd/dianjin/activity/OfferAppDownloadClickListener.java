/*
 * Runs when the user confirms the download dialog. While the adapter's visible flag is false, it
 * checks free space on external storage and then either starts an AppDownloader for the offer's
 * URL or shows a full-storage toast.
 */
package com.nd.dianjin.activity;

import android.content.DialogInterface;
import android.os.Environment;
import android.os.StatFs;
import android.widget.Toast;

import com.nd.dianjin.utility.AppDownloader;
import com.nd.dianjin.utility.AppInfo;

/** Handles download dialog option button clicks. */
final class OfferAppDownloadClickListener implements
		DialogInterface.OnClickListener {
	
	private OfferAppAdapter adapter;
	private final AppInfo info;
	
	OfferAppDownloadClickListener(OfferAppAdapter adapter, AppInfo info) {
	this.adapter = adapter;
	this.info = info;
	}

    public final void onClick(DialogInterface dialog, int whichButton) {
	    // Acts only while visible is false, which the install listener set before opening the
	    // dialog. Visible is set back to true at the end on both paths, so a repeated click does
	    // nothing.
	    if(!adapter.visible){
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Free bytes are available blocks times block size; for example, 1000 blocks of 4096 bytes
        // give 4096000 bytes, so a 5 MB offer shows the toast.
        if (info.getSize() < (availableBlocks * blockSize)) 
        {
        	// The offer id goes into a static field that PackageChangedBroadcastReceiver compares
        	// against after the package is installed.
        	OfferAppAdapter.installed_App_Id = info.getId();
	        new AppDownloader(adapter.context, info.getName()).execute(info.getDownloadUrl());
        }
        else
        {
        	Toast.makeText(adapter.context, "sdcard存储空间容量已满",Toast.LENGTH_SHORT).show();
        }
        	
	        adapter.visible = true;
	    }
  }
}
