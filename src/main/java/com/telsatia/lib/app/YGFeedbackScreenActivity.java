/*
 * Shows the registered-user feedback contents in a local web screen, or an alert that closes the
 * screen when those contents cannot be found. onStart raises the open user-flow event and queues a
 * start log entry. onPause, only when the activity is finishing, raises the close event, adds an
 * end entry and posts the logs. Both paths need the application to be a YGApplication and to
 * tolerate a missing event manager.
 */
package com.telsatia.lib.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.telsatia.lib.R;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.manager.YGPlatformEventManager;
import com.telsatia.lib.widget.ContentsStatusEvent;
import com.telsatia.lib.widget.YGPlatformEvent;

import java.io.File;

public class YGFeedbackScreenActivity extends YGLocalWebActivity {
  protected String LOG_TAG_PREFIX = "feedback";

  public static final String CONTENTS_NAME = "nuf_registered";

  // The start is told once, as the end is: not again when the screen comes back from the background
  private boolean mStartTold = false;

  private void init() {
    mUseLoadingSplash = true;
    String contentPath = getContentPath(CONTENTS_NAME);
    // A path with a scheme is loaded as is; any other path is taken to be relative to the app's
    // private data directory and must exist there before it is loaded.
    if (contentPath.contains("://")) {
      loadContents(CONTENTS_NAME);
    }
    else {
      File contentFile = new File("/data/data/" +this.getApplication().getPackageName()+"/" + contentPath );
      if (contentFile.exists()) {
        loadContents(CONTENTS_NAME);
      }
      else {
        // Both the OK button and cancelling the dialog finish the activity, so the user is never
        // left on an empty screen.
        showAlertNotAvailableNow();
      }
    }
  }

  /**
   * Show alert to inform user that NUF is not available yet.
   */
  private void showAlertNotAvailableNow() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getText(R.string.nuf_not_available_title));
    builder.setMessage(getText(R.string.nuf_not_available_text));
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        YGFeedbackScreenActivity.this.finish();
      }
    });
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        YGFeedbackScreenActivity.this.finish();
      }
    });
    builder.create();
    builder.show();
  }

  @Override
  public void onContentStatusChanged(ContentsStatusEvent csEvent) {
    super.onContentStatusChanged(csEvent);
  }

  @Override
  protected void onContentsFinished(ContentsStatusEvent csEvent) {
    // Finishing here leads into onPause with isFinishing true, which is where the close event and
    // end log come from.
    finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    init();
  }

  @Override
  protected void onPause() {
    // Pauses that only send the screen to the background skip this block, so the end is told once
    // per screen, matching the single start.
    if (isFinishing()) {
      YGApplication app = (YGApplication) this.getApplication();

      // raise platform event
      YGPlatformEventManager mmgrPlatformEvents = app.getPFEventManager();
      if (mmgrPlatformEvents != null) {
        mmgrPlatformEvents.raisePlatformEvent(this, YGPlatformEvent.PF_EVENT_CLOSE_USER_FLOW, null);
      }

      // log end screen
      YGLogManager logMgr = YGLogManager.getInstance();
      logMgr.addLog(LOG_TAG_PREFIX+".end", mContentsName, System.currentTimeMillis());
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

    // raise platform event
    YGApplication app = (YGApplication) this.getApplication();
    YGPlatformEventManager mgrPFEvents = app.getPFEventManager();
    if (mgrPFEvents != null) {
      // The user-flow open event is raised on start and the close event on finishing, pairing with onPause.
      mgrPFEvents.raisePlatformEvent(this, YGPlatformEvent.PF_EVENT_OPEN_USER_FLOW, null);
    }

    //log begin screen
    YGLogManager logMgr = YGLogManager.getInstance();
    logMgr.addLog(LOG_TAG_PREFIX+".start", mContentsName, System.currentTimeMillis());

  }
}
