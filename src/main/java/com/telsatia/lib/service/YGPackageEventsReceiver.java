/*
 * Reacts to package install and removal broadcasts for one specific package. On install it logs
 * the event and checks Preferences for an installer start recorded less than a minute earlier. If
 * there is one, it opens the app's launcher activity directly; otherwise it posts a status bar
 * notification that opens it. Removal is ignored.
 */
package com.telsatia.lib.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.telsatia.lib.R;
import com.telsatia.lib.app.Preferences;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.manager.YGLogManager;

public class YGPackageEventsReceiver extends BroadcastReceiver {

	/**
	 * Set again from the context in every onReceive() before putNotification() uses it.
	 */
	private YGApplication mApplication = null;
	
	private void putNotification() {
		NotificationManager nm = (NotificationManager)mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
		
		String contentTitle= mApplication.getAppName();
		
		long when = System.currentTimeMillis();
		String message = String.format(mApplication.getString(R.string.air_notification_installed), contentTitle);

		// Making notification from the message passed.
		Notification notification = new Notification(R.drawable.icon_notification, message, when);
		
		Intent notificationIntent = new Intent();
		notificationIntent.setClassName(mApplication.getPackageName(), mApplication.getLauncherActitityClass().getName());

		// NID_AIR_INSTALLED serves both as this extra and as the tray id, so a repeat install
		// replaces the earlier notification and the launched activity receives that id under
		// NOTIFICATION_ID.
		notificationIntent.putExtra(YGNotificationService.NOTIFICATION_ID, YGNotificationService.NID_AIR_INSTALLED);
				
		// Creating extra data to tie with the notification(if user clicks on it).
		notificationIntent.setType("air");
                
		// Creating pending intent to put actual launch action of the app on hold until what user wants happens.
		final PendingIntent contentIntent = PendingIntent.getActivity(mApplication, 0, notificationIntent,
			PendingIntent.FLAG_UPDATE_CURRENT); // UPDATE the existing one if any.
		 
		// Setting latest event info of the notification including app name, message, launch intent etc.
		notification.setLatestEventInfo(mApplication, contentTitle, message, contentIntent);

		nm.notify(YGNotificationService.NID_AIR_INSTALLED, notification);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		mApplication = (YGApplication)context.getApplicationContext();
		
		Uri uri = intent.getData();
		if(uri != null){
			// For a package URI, the scheme-specific part is the bare package name.
			String pkgName = uri.getSchemeSpecificPart();
			
			if(pkgName != null && pkgName.equalsIgnoreCase("com.adobe.air")){
				
				if(Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())){
					// AIR is installed.
					YGLogManager.getInstance().addLog("air.installed", "", System.currentTimeMillis());
					
					Preferences pref = mApplication.getPreferences();
					// Example: with the installer time at t, a broadcast at t+45 s launches the
					// app, while one at t+90 s, or one with no preferences, posts a notification
					// instead.
					if(pref != null && System.currentTimeMillis() - pref.getLastAIRInstallerTime() < 60*1000){ // Within 1 min, 60 sec.
						// Launch the app.
						Intent i = new Intent();
						// The new-task flag is needed to start an activity from the application
						// context, outside any activity.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.setClassName(mApplication.getPackageName(), mApplication.getLauncherActitityClass().getName());
						mApplication.startActivity(i);
					}else{
						// Put notification item.
						putNotification();
					}
					
				}
				else if(Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())){
					// AIR is uninstalled.
				}
			}
		}
	}

}
