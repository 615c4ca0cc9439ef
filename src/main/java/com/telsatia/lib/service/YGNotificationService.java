/*
 * Polls a web service for notifications on a timer and posts each one newer than the last seen
 * time to the status bar. onStartCommand() starts a Handler timer whose first poll runs after ten
 * seconds. Each poll submits a request, and receivedResponse() or receivedError() schedules the
 * next poll one polling interval later. The latest notification time kept in Preferences is
 * carried across polls, so an item is shown only once. onDestroy() cancels any pending request and
 * removes the timer.
 */
package com.telsatia.lib.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.telsatia.lib.R;
import com.telsatia.lib.app.Preferences;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.model.YGNotification;
import com.telsatia.lib.ws.model.NotificationArray;
import com.telsatia.lib.ws.model.NotificationObject;
import com.telsatia.lib.ws.request.WSRequest;

import org.json.JSONArray;

public class YGNotificationService extends Service implements WSRequest.IWSRequestCallback {
	/**
	 * Use this intent to launch this service.
	 */
	public static final String ACTION_LAUNCH = "com.telsatia.lib.service.YGNotificationService.intent.action.Launch";

	/**
	 * Intent extra key holding the notification id.
	 */
	public static final String NOTIFICATION_ID = "NotificationId";
	
	/**
	 * Notification id used for the AIR installed notification.
	 */
	public static final int NID_AIR_INSTALLED = 9999;
	
	/**
	 * Default first polling interval: 10 secs
	 */
	static final long FIRST_POLLING_INTERVAL = 10000;	// 10 secs
	/**
	 * Default polling interval: one day (24 hrs)
	 */
	static final long DEFAULT_POLLING_INTERVAL = 86400000;	// one day

	// The handle of WSRequest for calling notifications.
	private WSRequest	mNotificationsRequest = null;
	
	/**
	 * Created on the first start on the calling thread's looper, so polls and rescheduling run
	 * there; null means no timer is running.
	 */
	private Handler mTimerHandler;
	// The current polling interval.
	private long mPollingInterval = DEFAULT_POLLING_INTERVAL;
	private NotificationManager mNotificationManager;
	
	public YGNotificationService() {
		super();
	}
	
	/**
	 * Load notifications from server.
	 */
	private void loadNotifications() {
		// Only this one request is tracked, and the callbacks compare against this handle to
		// ignore replies to any other request.
		mNotificationsRequest = ((YGApplication)getApplication()).getRequestFactory().createRequestGetNotifications(this);
		
		if (mNotificationsRequest != null)
			mNotificationsRequest.submit();
	}

	/**
	 * This method is called when notifications are loaded from server.
	 * @param pRequest
	 */
	private void onNotificationsLoaded(WSRequest pRequest) {
		// A non-null result is cast to JSONArray, so a successful request must deliver an array.
		Object result = pRequest.getResult();
		if (result != null) {
			// Result without any error.
			
			// Create notification array instance.
			NotificationArray nArray = new NotificationArray((JSONArray)result);
			
			// Get number of notifications.
			int count = nArray.length();
			
			Preferences pref = ((YGApplication)getApplication()).getPreferences();
			
			// Compare latest notification time. Display if it's not seen.
			long latestNTime = pref.getLatestNotificationTime();
			// Creation time of the last notification shown.
			long shownNTime = latestNTime;
			
			for (int idx = 0; idx < count; idx++){
				NotificationObject nobj = nArray.get(idx);
				if(nobj == null)
					continue;
				
				long createdTime = nobj.getTimeCreated();
				if(createdTime > latestNTime){
					// Show notification.
					YGNotification notification = new YGNotification();
					notification.setId(nobj.getId());
					notification.setType(nobj.getType());
					notification.setMessage(nobj.getMessage());
					notification.setAppName(nobj.getAppName());
					notification.setAppPackageName(nobj.getAppPackageName());
					notification.setAppActivityName(nobj.getAppActivityName());
					notification.setCreatedTime(nobj.getTimeCreated());
					notification.setIconUrl(nobj.getIconUrl());
					showNotification(notification);
					// Example: stored time 100 and items created at 150 and then 120; both are
					// shown and 120 is saved, because the value kept is that of the last newer
					// item in array order, not the largest.
					shownNTime = createdTime;
				}
			}
			
			// Save latest notification time.
			pref.setLatestNotificationTime(shownNTime);
		}
	}
	
	/**
	 * The task to regularly check if there's new notification from server.
	 */
	private final Runnable pollNotificationTask = new Runnable() {
		public void run() {
			loadNotifications();
		}
	};
	
	private void resetTaskTimer() {
		mTimerHandler.removeCallbacks(pollNotificationTask);
		mTimerHandler.postDelayed(pollNotificationTask, mPollingInterval);
	}
	
	private void showNotification(YGNotification pNotification) {
		long createdTime = pNotification.getCreatedTime();
		// Notification item.
		Notification notification = new Notification(R.drawable.icon_notification, pNotification.getMessage(), createdTime);

		String appPackageName = pNotification.getAppPackageName();
		
		Intent notificationIntent = new Intent();
		// The activity name is appended directly to the package name, so it must begin with a dot:
		// package a.b with ".Main" gives a.b.Main.
		notificationIntent.setClassName(appPackageName, appPackageName + pNotification.getAppActivityName());
		notificationIntent.putExtra(NOTIFICATION_ID, pNotification.getType());
		// Using the id as the MIME type makes the intents of different notifications unequal, so
		// FLAG_UPDATE_CURRENT does not let one PendingIntent overwrite the extras of another.
		notificationIntent.setType(String.valueOf(pNotification.getId()));
                
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, pNotification.getAppName(), pNotification.getMessage(), contentIntent);
		
		// The type is used as the tray id, so a newer notification of the same type replaces the
		// older one.
		mNotificationManager.notify(pNotification.getType(), notification);
	}
		
	private void startTaskTimer() {
		startTaskTimer(DEFAULT_POLLING_INTERVAL);
	}
	
	private void startTaskTimer(long pInterval) {
		
		if (pInterval > 0)
			mPollingInterval = pInterval;
		else
			mPollingInterval = DEFAULT_POLLING_INTERVAL;
		
		// Only the first start uses the short first delay. A later start command moves the next
		// poll a full interval out; a second start one hour in pushes the poll to one day from
		// that moment.
		if (mTimerHandler == null) {
			mTimerHandler = new Handler();
			mTimerHandler.postDelayed(pollNotificationTask, FIRST_POLLING_INTERVAL);
		} else {
			mTimerHandler.removeCallbacks(pollNotificationTask);
			mTimerHandler.postDelayed(pollNotificationTask, mPollingInterval);
		}
	}
	
	private void stopTaskTimer() {
		if (mTimerHandler != null) {
			mTimerHandler.removeCallbacks(pollNotificationTask);
			// Nulling the handler lets a later start build a new one, which begins again with the
			// short first delay.
			mTimerHandler = null;
		}
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null makes this a started-only service that clients cannot bind to.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// a request still in flight answers no destroyed service
		if (mNotificationsRequest != null)
			mNotificationsRequest.cancel();
		stopTaskTimer();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		startTaskTimer();
		// START_STICKY has the system recreate the service after it is killed and call this method
		// again, which restarts the timer.
		return START_STICKY;
	}

	@Override
	public void receivedError(WSRequest pRequest) {
		// The error path reschedules with the same interval as success, so a failing server is
		// tried again one interval later.
		if (pRequest == mNotificationsRequest) {
			mNotificationsRequest = null;
			// Even error happened, go next task.
			resetTaskTimer();
		}
	}

	@Override
	public void receivedResponse(WSRequest pRequest) {
		if (pRequest == mNotificationsRequest) {
			onNotificationsLoaded(pRequest);
			mNotificationsRequest = null;
			resetTaskTimer();
		}
	}

}
