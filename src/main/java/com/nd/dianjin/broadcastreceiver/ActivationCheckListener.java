/*
 * Second step of the install-reward chain: it receives the server's answer to the installation
 * check sent by PackageChangedBroadcastReceiver. On state 0 it sends an activation request whose
 * response goes to RewardListener, passing the offer and launch intent along. On 3000, 3001 or any
 * other state it shows a toast and reports code 8 with zero reward to the static
 * activatedListener.
 */
package com.nd.dianjin.broadcastreceiver;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.nd.dianjin.utility.AppInfo;
import com.nd.dianjin.webservice.RequestHelper;
import com.nd.dianjin.webservice.ServiceRequest;
import com.nd.dianjin.webservice.WebServiceListener;

/** Handles the installation check response and then requests the activation. */
final class ActivationCheckListener extends WebServiceListener {

		private final Context context;
		private final String packageName;
		private final AppInfo info;
		private final Intent intent;

		ActivationCheckListener(Context context, String packageName, AppInfo info, Intent intent) {
			this.context = context;
			this.packageName = packageName;
			this.info = info;
			this.intent = intent;
		}

	    /** Sends a conditional activation request. */
	    private void activate() {

			// Builds the activation request for the installed package with encryption method 2 and
			// act 4; the installation check that led here used act 3.
			ServiceRequest request = new ServiceRequest(context, packageName);
			request.setEncryptionMethod((byte)0x02);
			request.setAct((short) 0x0004);
			request.setUniquePackage(packageName);
			new RequestHelper().conditionalMonitor(context, request, new RewardListener(context, info, intent));
	    }

	    @Override
	    public final void onResponse(int state, Object response) {
            if (state == 0)
			{
            	activate();
			}
            else if (state == 3000)
			{
            	Toast.makeText(context, "本手机已安装过该应用，不再奖励！", Toast.LENGTH_SHORT).show();
            	// activatedListener starts null and is used here without a check, so setListener
            	// must have been called before any install broadcast arrives.
            	PackageChangedBroadcastReceiver.activatedListener.onAppActivatedResponse(8, 0f);
            }
            else if (state == 3001)
		    {
            	Toast.makeText(context, "由于网络原因，程序激活失败，请检查网络连接！", Toast.LENGTH_SHORT).show();
            	PackageChangedBroadcastReceiver.activatedListener.onAppActivatedResponse(8, 0f);
		    }
            else
			{
	           	// Unknown states show the raw code in the toast and are still reported as code 8.
	           	Toast.makeText(context, "未知错误,错误码为："+state, Toast.LENGTH_SHORT).show();
	           	PackageChangedBroadcastReceiver.activatedListener.onAppActivatedResponse(8, 0f);
			}
	    }
}
