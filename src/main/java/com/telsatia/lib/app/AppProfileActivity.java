package com.telsatia.lib.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.telsatia.lib.R;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.manager.YGPlatformEventManager;
import com.telsatia.lib.widget.ContentsStatusEvent;
import com.telsatia.lib.widget.YGPlatformEvent;

import java.io.File;

/**
 * Shows the profile of another app of the platform, the one given by the Intent extra
 * {@link #APP_ID}. The profile is the contents {@link #CONTENTS_NAME}, loaded with the app id in
 * the query "appid" of its address.
 */
public class AppProfileActivity extends YGLocalWebActivity {
	/** The Intent extra key for the id of the app to show */
	public static final String APP_ID = "AppId";

	public static final String CONTENTS_NAME = "app_profile";

	protected String LOG_TAG_PREFIX = "app_profile";

	/** The id of the app shown, 0 when the Intent gives none */
	private int mAppId = 0;

	// The start is told once, as the end is: not again when the screen comes back from the background
	private boolean mStartTold = false;

	private void init() {
		mUseLoadingSplash = true;
		Intent intent = getIntent();
		if (intent != null) {
			mAppId = intent.getIntExtra(APP_ID, 0);
		}

		// As on the feedback screen: an address with a scheme is loaded as is, and any other path
		// must exist under the app's data directory, or an alert is shown.
		String contentPath = super.getContentPath(CONTENTS_NAME);
		if (contentPath.contains("://")) {
			loadContents(CONTENTS_NAME);
		}
		else {
			File contentFile = new File("/data/data/" + getApplication().getPackageName() + "/" + contentPath);
			if (contentFile.exists()) {
				loadContents(CONTENTS_NAME);
			}
			else {
				showAlertNotAvailableNow();
			}
		}
	}

	/**
	 * Show alert to inform user that the profile is not available yet.
	 */
	private void showAlertNotAvailableNow() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getText(R.string.nuf_not_available_title));
		builder.setMessage(getText(R.string.nuf_not_available_text));
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppProfileActivity.this.finish();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				AppProfileActivity.this.finish();
			}
		});
		builder.create();
		builder.show();
	}

	/**
	 * The address of the contents, with the app id to show as the query "appid".
	 */
	@Override
	protected String getContentPath(String name) {
		return super.getContentPath(name) + "?appid=" + mAppId;
	}

	@Override
	protected void onContentsFinished(ContentsStatusEvent csEvent) {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	@Override
	protected void onPause() {
		// Checked so the end event and end log fire once on leaving, not on every pause.
		if (isFinishing()) {
			YGApplication app = (YGApplication) getApplication();

			YGPlatformEventManager pfManager = app.getPFEventManager();
			if (pfManager != null) {
				pfManager.raisePlatformEvent(this, YGPlatformEvent.PF_EVENT_CLOSE_USER_FLOW, null);
			}

			YGLogManager logMgr = YGLogManager.getInstance();
			logMgr.addLog(LOG_TAG_PREFIX + ".end", "appid:" + mAppId, System.currentTimeMillis());
			logMgr.postLogs();
		}
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (mStartTold) {
			return;
		}
		mStartTold = true;

		YGApplication app = (YGApplication) getApplication();
		YGPlatformEventManager pfManager = app.getPFEventManager();
		if (pfManager != null) {
			pfManager.raisePlatformEvent(this, YGPlatformEvent.PF_EVENT_OPEN_USER_FLOW, null);
		}

		YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".start", "appid:" + mAppId, System.currentTimeMillis());
	}
}
