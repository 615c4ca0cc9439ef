/*
 * Final step of the install-reward chain: it receives the activation response requested by
 * ActivationCheckListener. State 0 shows a success toast, reports code 7 with the offer's money to
 * the static activatedListener, and starts the launch intent. States 4000, 4001 and any other
 * state show a toast and report code 8 with zero reward. As in ActivationCheckListener,
 * activatedListener must already be set, since it is called without a null check.
 */
package com.nd.dianjin.broadcastreceiver;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.nd.dianjin.utility.AppInfo;
import com.nd.dianjin.webservice.WebServiceListener;

	/** Performs the reward on completion. */
	final class RewardListener extends WebServiceListener {

		private final Context context;
		private final AppInfo info;
		private final Intent intent;
		
		RewardListener(Context context, AppInfo info, Intent intent) {
			this.context = context;
			this.info = info;
			this.intent = intent;
		}

	    @Override
	    public final void onResponse(int state, Object response) {
	    	if(state == 0)
			{
		   		Toast.makeText(context, "获取奖励成功", Toast.LENGTH_SHORT).show();
		   		PackageChangedBroadcastReceiver.activatedListener.onAppActivatedResponse(7, info.getMoney());
		   		// The intent carries FLAG_ACTIVITY_NEW_TASK, added in runApplication, which allows
		   		// starting it from the receiver's non-activity context.
		   		context.startActivity(intent);
			}
	    	else if(state == 4000)
			{
	    		Toast.makeText(context, "本手机已安装过该应用，不再奖励！", Toast.LENGTH_SHORT).show();
	    		PackageChangedBroadcastReceiver.activatedListener.onAppActivatedResponse(8, 0f);	
			}
	    	else if(state==4001)
		    {
	    		Toast.makeText(context, "由于网络原因，程序激活失败，请检查网络连接！", Toast.LENGTH_SHORT).show();
	    		PackageChangedBroadcastReceiver.activatedListener.onAppActivatedResponse(8, 0f);
		    }
	    	else
			{
	    		Toast.makeText(context, "未知错误,错误码为："+state, Toast.LENGTH_SHORT).show();
	    		PackageChangedBroadcastReceiver.activatedListener.onAppActivatedResponse(8, 0f);
			}
	    }
	}
