/*
 * Starts the download flow when an offer's install button is tapped. It clears the adapter's
 * visible flag, then checks that external storage is mounted and the network is available before
 * calling adapter.dialog. If either check fails, it shows a toast and restores visible, so the
 * button can be tapped again.
 */
package com.nd.dianjin.activity;

import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.nd.dianjin.utility.AppInfo;
import com.nd.dianjin.utility.AppManager;
import com.nd.dianjin.webservice.NetworkAssistant;

/** Handles installation button clicks. */
final class OfferAppInstallClickListener implements OnClickListener {

	
	private OfferAppAdapter adapter;
	private final AppInfo info;
	
	OfferAppInstallClickListener(OfferAppAdapter adapter, AppInfo info) {
        this.adapter = adapter;
        this.info = info;
	}

    public final void onClick(View view) {
        // Proceeds when the offer's package is not installed and visible is true, or whenever
        // loading is set.
        if ((!AppManager.isAppInstalled(adapter.context, info.getPackageName()) && adapter.visible) || adapter.loading) {
	        adapter.visible = false;
	        if (Environment.getExternalStorageState().equals(
	        		  Environment.MEDIA_MOUNTED))
	        {
		        if (NetworkAssistant.isNetworkAvailable(adapter.context)) {
			        	adapter.dialog(info);
			        	// Loading takes the negation of visible after the dialog call. Visible was
			        	// set false above, so loading is true unless dialog set visible back to
			        	// true.
			        	adapter.loading = !adapter.visible;
		        } else {
			        	Toast.makeText(adapter.context, "网络可能有问题,请检查网络",
					              Toast.LENGTH_SHORT).show();
			        	adapter.visible = true;
		        }
	        } else {
	        	Toast.makeText(adapter.context, "sdcard不存在,请插入sdcard后再重试",
			              Toast.LENGTH_LONG).show();
	        	adapter.visible = true;
	        }
        }
	}
}
