/*
 * Runs the launch screen of the app: it shows the logo layout, starts the notification service,
 * fills the local database from bundled feeds, leaderboard and app config on first launch, and
 * asks the server for a newer config. Config records go into the "app_data" table under tags such
 * as "<name>.root", "<name>.package" and "<name>.package.status", and each status row drives
 * restoreContentPackage(): 0 starts a download, 2 unzips the cached package on a worker thread,
 * and 3 cleans up. After the logo video ends, or is skipped once the application reports it has
 * launched, the activity checks the runtime package and downloads, installs or prompts for it.
 * When the runtime is present, the activity starts the game activity for a result and finishes
 * when the game returns. Web request callbacks all arrive at receivedResponse or receivedError,
 * which tell requests apart by identity against the config field, the score field and the download
 * map.
 */
package com.telsatia.lib.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

import com.telsatia.lib.R;
import com.telsatia.lib.database.LeaderboardCacheUpdateService;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.model.Score;
import com.telsatia.lib.service.YGFileDownloader;
import com.telsatia.lib.service.YGNotificationService;
import com.telsatia.lib.utils.FileUtils;
import com.telsatia.lib.ws.model.AppConfigObject;
import com.telsatia.lib.ws.model.ContentConfigArray;
import com.telsatia.lib.ws.model.ContentConfigObject;
import com.telsatia.lib.ws.model.FeedArray;
import com.telsatia.lib.ws.model.FeedObject;
import com.telsatia.lib.ws.model.LeaderboardScoreArray;
import com.telsatia.lib.ws.model.LeaderboardScoreObject;
import com.telsatia.lib.ws.request.WSRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the user-flow and game activity classes. The instance itself is the callback
 * target for every web request it creates and for the logo VideoView's prepared, completion and
 * error events.
 */
public abstract class YGBaseActivity extends Activity implements WSRequest.IWSRequestCallback, 
    MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    // ACTIVITY REQUEST CODES
    public static final int ACT_GAME = 0x0065;
    /**
     * ACT_USER_FLOW is passed to the caller's startActivityForResult, so its result reaches the
     * caller; the onActivityResult here acts only on ACT_GAME and ACT_PKG_INSTALLER.
     */
    public static final int ACT_USER_FLOW = 0x0066;
    public static final int ACT_LEADERBOARD = 0x0067;
    public static final int ACT_PKG_INSTALLER = 0x01F4;

    /**
     * Package id that isAIRRuntimeInstalled looks up and launchMarketPlace opens in the store when
     * the user accepts a prompt.
     */
    private static final String AIR_RUNTIME_PACKAGE_ID = "com.adobe.air";
    private static final String AIR_MIN_VER = "2.6";
    /**
     * Results of isAIRRuntimeInstalled; onLogoSplashCompleted treats any value above AIR_INSTALLED
     * as needing an install or upgrade.
     */
    private static final int AIR_INSTALLED = 0;
    private static final int AIR_NEED_INSTALL = 1;
    private static final int AIR_NEED_UPGRADE = 2;

    /**
     * Suffixes added to "<name>.package" and other tags, as in "game.package.status"; ".save" also
     * marks rows renamed when a newer config replaces them.
     */
    private static final String PKG_SUFFIX_SAVE = ".save";
    private static final String PKG_SUFFIX_CACHE = ".cache";
    private static final String PKG_SUFFIX_STATUS = ".status";

    /**
     * Set in init during onCreate and again in onStart, which also registers this instance with
     * the application each time it starts.
     */
    protected YGApplication mApplication = null;

    /**
     * True until onStart and again after onStop; startGameActivity drops its launch while this is
     * true, so a game is started only while the activity is visible.
     */
    private boolean mPaused = true;

    private WSRequest mrequestAppConfig;
    private WSRequest mrequestSubmitScore;
    /**
     * Maps each in-flight package download to its contents name; downloadContentsPackage checks
     * the values so a name is never queued twice, and both callbacks remove the entry.
     */
    HashMap<WSRequest, String> mrequestQueueDownload = new HashMap<WSRequest, String>();

    /**
     * Created at most once per activity, so repeated calls to onLogoSplashCompleted never start a
     * second runtime download.
     */
    YGFileDownloader mAIRLoader = null;
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread creating
     * the activity, and downloader messages run there where finish() and dialogs may be used.
     */
    private Handler mhandlerPkgInstaller = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case YGFileDownloader.FILE_DOWNLOADED:
            {
                // File was downloaded successfully
                YGLogManager.getInstance().addLog("air.download.downloaded",
                    "", System.currentTimeMillis());
                // msg.obj carries the downloaded file path; the path is stored as the local cache
                // even when it is null, and a null path clears the cache.
                String filePath = (String)msg.obj;
                if (filePath != null) {
                    installPackage(filePath);
                }
                updateAIRLocalCache(filePath);
            }
            break;

            case YGFileDownloader.FILE_CANCELLED:
                // The user canceled the downloading.
                YGLogManager.getInstance().addLog("air.download.cancelled",
                    "", System.currentTimeMillis());
                // Passing null deletes any previously cached installer file and forgets its path
                // before the activity closes.
                updateAIRLocalCache(null);
                // Exit
                finish();
                break;

            case YGFileDownloader.FILE_FAILED:
                // An error happened during downloading.
                YGLogManager.getInstance().addLog("air.download.failed",
                    "", System.currentTimeMillis());
                // The cache is cleared the same way as on cancel, and the error dialog's OK button
                // finishes the activity.
                updateAIRLocalCache(null);
                showErrorDialog();
                break;

            default:
                break;
            }
        }
    };

    /**
     * Resolved lazily from the abstract getters unless a setter filled them first; the casts are
     * unchecked, so no class is verified before an Intent uses it.
     */
    private Class<YGUserFlowActivity> mUserFlowActivity = null;
    private Class<YGGameActivity> mGameActivity = null;

    /**
     * Raw resource that displayLogoSplash plays through an android.resource URI built from the
     * package name and this id.
     */
    protected static final int LOGO_VIDEO = R.raw.nom_logo;

    private VideoView mvvLogo = null;

    protected int mAppReviewBackground = R.drawable.rating_bg;
    /**
     * Non-null while the review prompt is showing; promptAppReview returns early while it is set,
     * and the cancel and dismiss listeners reset it.
     */
    protected Dialog mdlgAppReview = null;

    /**
     * Filled by isAIRRuntimeInstalled and written to the prompt logs; stays "0.0" until the check
     * runs, or when the installed package reports no version name.
     */
    private String mCurAirVer = "0.0";
    private Dialog mdlgAirPrompt = null;
    
    /*****************************
     * INTERFACE
     *****************************/
    public boolean isAIRRequired() {
        return true;
    }
    
    /**
     * Returns AIR_NEED_INSTALL when the package manager has no such package, AIR_NEED_UPGRADE when
     * its version sorts below AIR_MIN_VER, and AIR_INSTALLED otherwise, recording the version in
     * mCurAirVer as a side effect; for example "2.5.1" against "2.6" gives 2=2 then 5<6, so an
     * upgrade is needed.
     */
    public int isAIRRuntimeInstalled() {
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(AIR_RUNTIME_PACKAGE_ID, PackageManager.GET_GIDS);
            mCurAirVer = pi.versionName;
            if (mCurAirVer == null) {
                mCurAirVer = "0.0";
            }
            // Installed, check the version, number by number
            if (compareVersions(mCurAirVer, AIR_MIN_VER) < 0) {
                return AIR_NEED_UPGRADE;
            }
            return AIR_INSTALLED;
            
        } catch (NameNotFoundException e) {
            // Not installed
            return AIR_NEED_INSTALL;
        }
    }
    
    /**
     * Compares versions such as "2.6" and "10.1" number by number; a part's leading digits are its
     * number, and a missing part or one with no digits counts as 0.
     */
    private static int compareVersions(String left, String right) {
        // The regex escapes the dot, so the split happens on literal dots rather than on any
        // character.
        String[] l = left.split("\\.");
        String[] r = right.split("\\.");
        for (int i = 0; i < Math.max(l.length, r.length); i++) {
            // Everything from the first non-digit onward is stripped, so "6b3" becomes "6" and
            // "beta" becomes "", which counts as 0.
            String a = (i < l.length) ? l[i].replaceFirst("\\D.*", "") : "";
            String b = (i < r.length) ? r[i].replaceFirst("\\D.*", "") : "";
            // A part missing from the shorter version counts as 0, so "2.6.0" equals "2.6"; a
            // digit run too long for a long makes parseLong throw NumberFormatException.
            int diff = Long.compare(a.isEmpty() ? 0 : Long.parseLong(a), b.isEmpty() ? 0 : Long.parseLong(b));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }
    
    /**
     * Opens the store details page for the given package in a new task. If the URI cannot be
     * parsed or no activity handles it, the method returns without notice, so callers that then
     * finish() close the app with no store page shown.
     */
    public void launchMarketPlace(String packageId) {
        try {
            Intent i = Intent.parseUri("market://details?id=" + packageId, 0);
            i.setAction(Intent.ACTION_VIEW);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
        catch (ActivityNotFoundException anfe) {
            return;
        }
        catch (URISyntaxException urise) {
            return;
        }
    }
    
    /**
     * Shows the custom runtime prompt at most once at a time, guarded by mdlgAirPrompt. The yes
     * button opens the store page and finishes, the close button and back (cancel) finish as well,
     * so every way out of the dialog ends the activity.
     */
    public void promptAIRInstallation(Context context) {
        // onLogoSplashCompleted can run both from init and from onStart, and this guard keeps the
        // second call from stacking another dialog.
        if (mdlgAirPrompt != null) {
            return;
        }
        
        // Create the popup dialog and use the custom theme
        mdlgAirPrompt = new Dialog(context, R.style.PopupDialog);
        mdlgAirPrompt.setContentView(R.layout.air_prompt);

        final ImageButton ibtnYes = (ImageButton)mdlgAirPrompt.findViewById(R.id.btn_yes);
        ibtnYes.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                YGLogManager.getInstance().addLog("air.prompt.ok",
                    mCurAirVer, System.currentTimeMillis());
                
                // User choose to download AIR Runtime
                launchMarketPlace(AIR_RUNTIME_PACKAGE_ID);
                // Exit app
                finish();
                // finish() only schedules the activity's end, so the dialog is still dismissed
                // explicitly, which also triggers the listener that clears the field.
                mdlgAirPrompt.dismiss();
            }
        });

        final ImageButton ibtnClose = (ImageButton)mdlgAirPrompt.findViewById(R.id.btn_close);
        ibtnClose.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                YGLogManager.getInstance().addLog("air.prompt.cancel",
                    mCurAirVer, System.currentTimeMillis());
                
                // User choose not to upgrade
                finish();
                mdlgAirPrompt.dismiss();
            }
        });

        mdlgAirPrompt.setOnCancelListener(new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface arg0) {
                YGLogManager.getInstance().addLog("air.prompt.cancel",
                    "", System.currentTimeMillis());
                
                finish();
                // Cancelling a Dialog also dismisses it, so the dismiss listener resets the field
                // too; clearing it here leaves it null either way.
                mdlgAirPrompt = null;
            }
        });

        mdlgAirPrompt.setOnDismissListener(new DialogInterface.OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface arg0) {
                mdlgAirPrompt = null;
            }
        });

        mdlgAirPrompt.show();
        YGLogManager.getInstance().addLog("air.prompt",
            "", System.currentTimeMillis());
    }
    
    /**
     * The returned class is cast unchecked to the user-flow activity type the first time
     * openUserFlow needs it.
     */
    protected abstract Class<?> getUserFlowActitity();
    
    /**
     * Resolved by startGameActivity only when setGameActivity has not already supplied a class.
     */
    protected abstract Class<?> getGameActitity();
    
    /**
     * Starts the user flow from the caller, so the result with ACT_USER_FLOW goes to the caller's
     * own onActivityResult; a null caller throws IllegalArgumentException.
     */
    public void openUserFlow(Activity callerActivity) {
        if (callerActivity == null) {
            throw new IllegalArgumentException("The argument 'callerActivity' cannot be null");
        }
        
        if (mUserFlowActivity == null) {
            mUserFlowActivity = (Class<YGUserFlowActivity>) getUserFlowActitity();
        }
        
        Intent intent = new Intent(callerActivity, mUserFlowActivity);
        callerActivity.startActivityForResult(intent, ACT_USER_FLOW);
    }
    
    /**
     * Same as the one-argument form, but it skips the launch when no class can be resolved and
     * adds the USERFLOW_NAME extra only for a non-null name.
     */
    public void openUserFlow(Activity callerActivity, String strUserflowName) {
        if (callerActivity == null) {
            throw new IllegalArgumentException("The argument 'callerActivity' cannot be null");
        }
        
        if (mUserFlowActivity == null) {
            mUserFlowActivity = (Class<YGUserFlowActivity>) getUserFlowActitity();
        }
        if (mUserFlowActivity != null) {
            Intent intent = new Intent(callerActivity, mUserFlowActivity);
            if (strUserflowName != null) {
                intent.putExtra(YGUserFlowActivity.USERFLOW_NAME, strUserflowName);
            }
            callerActivity.startActivityForResult(intent, ACT_USER_FLOW);
        }
    }
    
    public void setUserFlowActivity(Class<?> clsUserflow) {
        mUserFlowActivity = (Class<YGUserFlowActivity>) clsUserflow;
    }
    
    public void setGameActivity(Class<?> clsGame) {
        mGameActivity = (Class<YGGameActivity>) clsGame;
    }
    
    /**
     * The class is resolved even when the launch is dropped. A launch while paused is simply lost;
     * the next onStart repeats onLogoSplashCompleted when the app is already launched, and that
     * call reaches this method again.
     */
    public void startGameActivity() {
        if (mGameActivity == null) {
            mGameActivity = (Class<YGGameActivity>) getGameActitity();
        }
        
        Intent intent = new Intent(YGBaseActivity.this, mGameActivity);
        if (!mPaused) {
            startActivityForResult(intent, ACT_GAME);
        }
    }
    
    /**
     * The result is cast to JSONObject and stored only if its version is newer. The status rows
     * are scanned in every case, so pending downloads and restores resume even when the server
     * config was not newer.
     */
    private void onApplicationConfigLoaded(WSRequest request) {
        // Processing the result
        Object result = request.getResult();
        if (result != null) {
            // Update the local configuration
            updateApplicationConfigOnLocalDatabase(new AppConfigObject((JSONObject)result));
            // Restore content package
            restoreContentPackage();
        }
    }
    
    /**
     * Looks up the cached package location and the root folder for a contents name, requires the
     * root to resolve inside the app data folder, then wipes and recreates that folder and unzips
     * the package into it. Returns false when a record is missing, the root escapes the folder or
     * the stream cannot be opened; otherwise it returns the unzip result.
     */
    public boolean restoreContentPackage(String contentsName) {
        SQLiteDatabase db = mApplication.getWritableDatabase();
        // Look up the local package
        String tag = contentsName + "." + "package" + PKG_SUFFIX_CACHE;
        String selection = "tag=?";
        Cursor cursor = db.query("app_data", null, selection, new String[] { tag }, null, null, null);
        String cacheUrl = null;
        String rootPath = null;
        if (cursor != null && cursor.moveToFirst()) {
            cacheUrl = cursor.getString(cursor.getColumnIndex("value"));
            cursor.close();
        } else {
            if (cursor != null)
                cursor.close();
            return false;
        }
        // If the cache is a local file, change from file path to file url
        if (cacheUrl.startsWith("/")) {
            cacheUrl = "file://" + cacheUrl;
        }
        // Find the root folder
        tag = contentsName + "." + "root";
        cursor = db.query("app_data", null, selection, new String[] { tag }, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            rootPath = cursor.getString(cursor.getColumnIndex("value"));
            cursor.close();
        } else {
            if (cursor != null)
                cursor.close();
            return false;
        }
        // The root has to stay inside the data folder of the application
        if (rootPath == null || !isInsideFolder(new File("/data/data/" + getPackageName()), rootPath)) {
            return false;
        }

        InputStream is = null;
        URLConnection conn = null;
        try {
            URL url = new URL(cacheUrl);
            conn = url.openConnection();
            is = conn.getInputStream();
        }
        catch(FileNotFoundException fne) {
            return false;
        } catch (MalformedURLException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
        // Build the root and create the missing folders if they don't exist
        StringBuilder sbRoot = new StringBuilder("/data/data/" + getPackageName());
        String path[] = rootPath.split("/");
        // Every segment but the last is created with mkdir in order, which works without mkdirs
        // because each parent is made first; for "www/game" this creates ".../www".
        for (int i = 0, len = path.length - 1; i < len; i++) {
            sbRoot.append("/").append(path[i]);
            File root = new File(sbRoot.toString());
            if (!root.exists()) {
                root.mkdir();
            }
        }
        // Add root
        sbRoot.append("/").append(path[path.length - 1]);
        // Delete everything under the existing root
        File root = new File(sbRoot.toString());
        if (root.exists()) {
            FileUtils.deleteFile(root);
        }
        root.mkdir();
        // A package that can't be extracted stays cached, for the next start to try again
        boolean unzipped = FileUtils.unzipFileByInputStream(is, sbRoot.toString());
        try {
            is.close();
        } catch (IOException ioe) {
            
        }
        
        // Done
        return unzipped;
    }
    
    /**
     * Resolves relativePath against base, canonicalises both paths (removing ".." and following
     * links), and requires the target to start with the base plus a separator. A target equal to
     * the base, or a sibling such as "/data/data/appx" for base "/data/data/app", returns false,
     * and an IOException also returns false.
     */
    private static boolean isInsideFolder(File base, String relativePath) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = new File(base, relativePath).getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException ioe) {
            return false;
        }
    }
    
    /**
     * Removes every trace of a contents package once it is restored or marked updated: the renamed
     * ".save" rows of earlier configs, the status row, the cached package file and its cache rows.
     */
    private void deleteCachedContents(String contentsName) {
        SQLiteDatabase db = mApplication.getWritableDatabase();
        String tag = null;
        String selection = "tag=?";
        // Delete the saved records of the previous package
        tag = contentsName + ".%" + PKG_SUFFIX_SAVE;
        db.delete("app_data", "tag like ?", new String[] { tag });

        tag = contentsName + "." + "package" + PKG_SUFFIX_STATUS;
        if (db.delete("app_data", selection, new String[] { tag }) == 0) {
            // If the 'status' flag cannot be deleted, simply mark
            // it as need-updating
            ContentValues values = new ContentValues();
            values.put("value", String.valueOf(3));
            values.put("modifieded_time", System.currentTimeMillis());
            // Save to local persistent storage
            db.update("app_data", values, selection, new String[] { tag });
        }

        tag = contentsName + "." + "package" + PKG_SUFFIX_CACHE;
        String cachePath = null;
        // Get the path of the local cache
        Cursor cursor = db.query(
            "app_data",
            null, 
            selection,
            new String[] { tag }, 
            null, 
            null,  
            "modifieded_time DESC");
        // onPackageDownloaded inserts a new cache row on each download without removing older
        // ones, so the newest row by modifieded_time names the file to delete.
        if (cursor != null && cursor.moveToFirst()) {
            cachePath = cursor.getString(cursor.getColumnIndex("value"));
        }

        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        // Remove the cache
        if (cachePath != null) {
            File  cacheFile = new File(cachePath);
            if (cacheFile.exists()) {
                FileUtils.deleteFile(cacheFile);
            }
        }
        //  Always delete the record from DB
        db.delete("app_data", selection, new String[] { tag });
    }
    
    /**
     * Dispatches each contents package by its status row: 0 downloads it, 2 unzips it on a new
     * RestoreContentsTask thread, 3 deletes its cached data; 1 (downloading) and any other value
     * are left alone. It always returns true.
     */
    public boolean restoreContentPackage() {
        String tag = new StringBuilder("tag like '%")
            .append("package").append(PKG_SUFFIX_STATUS).append("'").toString();
        SQLiteDatabase db = mApplication.getWritableDatabase();
        Cursor cursor = db.query("app_data", null, tag, null, null, null, null);

        String contentsName = null;
        String value = null;
        int status = 0;
        // Process every content package by its status
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Get content package name
                tag = cursor.getString(cursor.getColumnIndex("tag"));
                // The name is the text before the first dot, so "game.package.status" gives
                // "game"; a contents name that itself contains a dot would be cut at that dot.
                contentsName = tag.substring(0, tag.indexOf("."));
                // Determine the status of installation or updating
                value = cursor.getString(cursor.getColumnIndex("value"));
                // getString returns "0" whether the row holds the integer 0 inserted by the config
                // loader or the strings written by the callbacks; a non-numeric value makes
                // parseInt throw NumberFormatException.
                status = Integer.parseInt(value);
                switch (status) {
                case 0:
                    // Not downloaded...
                    downloadContentsPackage(contentsName);
                    break;
                    
                case 3: {
                        // App is updated already, need to delete all the previous packages
                        deleteCachedContents(contentsName);
                    }
                    break;

                case 2: {
                        // Restore the content
                        new RestoreContentsTask(contentsName).start();
                    }
                    break;

                default:
                    break;
                }
            } while (cursor.moveToNext());
        }
        // Close the cursor
        if (cursor != null) {
            cursor.close();
        }
        
        return true;
    }
    
    /**
     * Collects the player's positive score for every leaderboard type listed in the application's
     * metadata and submits them in one request, cancelling any submission still in flight. For
     * types 1 and 2 with scores 120 and 0, only {1: 120} is sent. An empty map is submitted as
     * well, and a successful response triggers a leaderboard cache refresh.
     */
    public void submitLocalHighScores() {
        // Should cancel the priviose called if is running
        if (mrequestSubmitScore != null) {
            mrequestSubmitScore.cancel();
            mrequestSubmitScore = null;
        }

        YGApplication application = (YGApplication)getApplication();
        Player player = application.getPlayer();
        
        // The request takes seconds, not milliseconds, and the value is narrowed to int when
        // passed.
        long timeInSeconds = System.currentTimeMillis() / 1000;
        Score score = null;
        HashMap<Integer, Long> highScores = new HashMap<Integer, Long>();
        // The one dimensional high scores
        int metaNoOfLeaderboard = application.getNumLeaderboardType();
        int[][] metaDataOfLeaderboardType = application.getLeaderboardTypeMetaData();
        long scoreValue = 0L;
        for (int i = 0; i < metaNoOfLeaderboard; i++) {
            score = player.getScore(metaDataOfLeaderboardType[i][YGApplication.LB_TYPE]);
            if (score != null) {
                scoreValue = score.getScore();
                if (scoreValue > 0) {
                    highScores.put(metaDataOfLeaderboardType[i][YGApplication.LB_TYPE], scoreValue);
                }
            }
        }
        
        // Submit the one dimensional score
        mrequestSubmitScore = application.getRequestFactory().createRequestSubmitScores(this,
                application.getAppId(), highScores, (int)timeInSeconds);
        if (mrequestSubmitScore != null) {
            mrequestSubmitScore.submit();
        }
    }
    
    /**
     * Starts one cache update thread per leaderboard type listed in the metadata; it reads
     * mApplication, so it needs onCreate to have run.
     */
    public void updateLocalLeaderboardCache() {
        int metaNoOfLeaderboard = mApplication.getNumLeaderboardType();
        int[][] metaDataOfLeaderboardType = mApplication.getLeaderboardTypeMetaData();

        for (int i = 0; i < metaNoOfLeaderboard; i++) {
            updateLocalLeaderboardCache(metaDataOfLeaderboardType[i][YGApplication.LB_TYPE]);
        }
    }
    
    /**
     * Each call starts a new LeaderboardCacheUpdateService thread for a single score type, with no
     * check for one already running.
     */
    public void updateLocalLeaderboardCache(int scoreType) {
        new LeaderboardCacheUpdateService((YGApplication)getApplication(), scoreType, null).start();
    }
    
    /**
     * Returning from the game, with any result, closes this activity. After the installer returns,
     * the activity closes only when the runtime is still missing entirely; on an install or an
     * outdated version it stays, and the check repeats on the next onStart.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case ACT_GAME:
            finish();
            break;
            
        case ACT_PKG_INSTALLER:
            if (isAIRRuntimeInstalled() == AIR_NEED_INSTALL) {
                finish();
            }
            break;

        default:
            break;
        }
    }

    /**
     * Only the config request is cancelled here; score and package downloads already submitted may
     * still call back after destruction.
     */
    @Override
    protected void onDestroy() {
        // Cancell the request to get app config
        if (mrequestAppConfig != null) {
            mrequestAppConfig.cancel();
        }
        // Clean up the log manager
        YGLogManager logManager = YGLogManager.getInstance();
        if (logManager != null) {
            logManager.cleanup();
        }
        
        super.onDestroy();
    }
    
    /**
     * The video is paused in onPause and resumed in onResume, so it does not keep playing while
     * the activity is hidden.
     */
    @Override
    protected void onPause() {
        // Pause the logo video if it is playing
        if (mvvLogo != null && mvvLogo.isPlaying()) {
            mvvLogo.pause();
        }
        
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mvvLogo != null && !mvvLogo.isPlaying()) {
            mvvLogo.resume();
        }
    }

    /**
     * Runs on every start. It re-registers this instance with the application, records a
     * notification click carried by the launch intent, marks the activity as running, repeats the
     * post-logo checks if the app has launched before, and reports a play start.
     */
    @Override
    protected void onStart() {
        super.onStart();

        mApplication = (YGApplication)getApplication();
        mApplication.setBaseActivity(this);
        // Tracking the clicking on notifications
        Intent intent = getIntent();
        if (intent != null) {
            int notificationId = intent.getIntExtra(YGNotificationService.NOTIFICATION_ID, -1);
            // Notification ids are positive, and the -1 default skips this block for ordinary
            // launches.
            if (notificationId > 0) {
                NotificationManager mgrNoti = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                mgrNoti.cancel(notificationId);
                // Take a time stamp to keep time info as same as possible
                long referenceTime = System.currentTimeMillis(); 
                YGLogManager.getInstance().addLog("notification.click",
                    String.valueOf(notificationId), referenceTime);
                // Additional case for the AIR download notification
                if (notificationId == YGNotificationService.NID_AIR_INSTALLED) {
                    YGLogManager.getInstance().addLog("air.notification",
                        "", referenceTime);
                }
            }
        }

        // This must come before onLogoSplashCompleted below, since startGameActivity drops its
        // launch while mPaused is true. This is also why the same call made earlier from init
        // during onCreate never starts the game.
        mPaused = false;
        // Skip the logo if the app was launched already
        if (mApplication != null && mApplication.isLaunched()) {
            onLogoSplashCompleted();
        }
        // Report the start of play
        WSRequest requestSubmitPS = mApplication.getRequestFactory().createRequestSubmitPlayStart(this);
        if (requestSubmitPS != null) {
            requestSubmitPS.submit();
        }
    }

    /**
     * Marking the activity paused first stops any later onLogoSplashCompleted from starting the
     * game while it is not visible.
     */
    @Override
    protected void onStop() {
        mPaused = true;
        // Post all the cached logs to server side
        YGLogManager.getInstance().postLogs();

        super.onStop();
    }
    
    /*****************************
     * INTERFACE (IWSRequestCallback)
     *****************************/
    @Override
    public void receivedResponse(WSRequest request) {
        // Process the response without knowing which request instance it is.
        String contentsTag = mrequestQueueDownload.get(request);
        // If it is the package of contents
        if (contentsTag != null) {
            
            if (onPackageDownloaded(request, contentsTag)) {
                // If the downloading is completed successfully, save the
                // status
                SQLiteDatabase db = mApplication.getWritableDatabase();
                String tag = contentsTag + "." + "package" + PKG_SUFFIX_STATUS;
                ContentValues values = new ContentValues();
                values.put("value", String.valueOf(2));
                values.put("modifieded_time", System.currentTimeMillis());
                db.update("app_data", values, "tag=?", new String[] { tag });
                YGLogManager.getInstance().addLog("nuf.update.downloaded",
                    contentsTag, System.currentTimeMillis());
                
                // Restore the content
                new RestoreContentsTask(contentsTag).start();
                
            } else {
                // Save the status
                SQLiteDatabase db = mApplication.getWritableDatabase();
                String tag = contentsTag + "." + "package" + PKG_SUFFIX_STATUS;
                ContentValues values = new ContentValues();
                values.put("value", String.valueOf(0));
                values.put("modifieded_time", System.currentTimeMillis());
                // Save to local persistent storage
                db.update("app_data", values, "tag=?", new String[] { tag });
            }

            // The entry is removed only after the status is written, so downloadContentsPackage
            // refuses the same name until this response is fully handled.
            mrequestQueueDownload.remove(request);
            
        } else {
            // Should be the request to get application configuration
            if (request == mrequestAppConfig) {
                // The field is cleared after processing, which lets
                // loadApplicationConfigFromServer submit a new request on a later call.
                onApplicationConfigLoaded(request);
                mrequestAppConfig = null;
                return;
            }
            // Request is to submit local high scores
            if (request == mrequestSubmitScore) {
                // Retrieving the latest scores
                updateLocalLeaderboardCache();
                mrequestSubmitScore = null;
                return;
            }
        }
    }

    /**
     * A failed package download resets its status from 1 to 0 so it is downloaded again on the
     * next pass. A failed config or score request only clears its field, with no retry.
     */
    @Override
    public void receivedError(WSRequest request) {
        // Some error happended
        // Process the response without knowing which request instance it is.
        String contentsTag = mrequestQueueDownload.get(request);
        // If it is the package of contents
        if (contentsTag != null) {
            // Save the status
            SQLiteDatabase db = mApplication.getWritableDatabase();
            String tag = contentsTag + "." + "package" + PKG_SUFFIX_STATUS;
            ContentValues values = new ContentValues();
            values.put("value", String.valueOf(0));
            values.put("modifieded_time", System.currentTimeMillis());
            // Save to local persistent storage
            db.update("app_data",
                values, "tag=?", new String[] { tag });

            mrequestQueueDownload.remove(request);
        } else {
            // Should be the request to get application configuration
            if (request == mrequestAppConfig) {
                mrequestAppConfig = null;
                return;
            }
            // Request is to submit local high scores
            if (request == mrequestSubmitScore) {
                mrequestSubmitScore = null;
                return;
            }
        }
    }

    /*****************************
     * INTERFACE (OnPreparedListener, OnErrorListener, OnCompletionListener)
     *****************************/
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Video played completely
        mApplication.markLaunched();
        // Do the following tasks
        onLogoSplashCompleted();
    }

    /**
     * Returning true marks the error as handled, so VideoView shows no error dialog of its own and
     * the completion listener is not called as well.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Video played failed
        onLogoSplashCompleted();

        return true;
    }

    /**
     * setVideoURI prepares the video asynchronously, and playback begins only here; a player in
     * the wrong state skips straight to the post-logo checks.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ready for playing
        try {
            mp.start();
        } catch (IllegalStateException ise) {
            onLogoSplashCompleted();
        }
    }
    
    /*****************************
     * INTERFACE PROTECTED
     *****************************/
    protected void setContentViewManually() {
        setContentView(R.layout.logo_screen);
    }
    
    /**
     * requestWindowFeature must run before any content view is set, so it has to stay ahead of
     * init, which calls setContentViewManually.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        init();
        
    }
    
    /**
     * Subclasses override this to change the image shown behind the review prompt.
     */
    protected int getAppReviewBackgroundResId() {
        return R.drawable.rating_bg;
    }
    
    /**
     * Shows the review prompt only when none is showing and the application allows it. Yes opens
     * this app's store page and, like No, stops future prompts; Later and Close only dismiss it,
     * leaving future prompts to shouldPromptAppReview.
     */
    public void promptAppReview(Context context) {
        if (mdlgAppReview != null) {
            return;
        }
        
        if (!mApplication.shouldPromptAppReview()) {
            return;
        }
        
        // Create the popup dialog and use the custom theme
        mdlgAppReview = new Dialog(context, R.style.PopupDialog);
        mdlgAppReview.setContentView(R.layout.rating_prompt);

        ImageView ivBG = (ImageView)mdlgAppReview.findViewById(R.id.iv_bg);
        ivBG.setImageResource(getAppReviewBackgroundResId());

        final ImageButton ibtnYes = (ImageButton)mdlgAppReview.findViewById(R.id.btn_yes);
        ibtnYes.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                YGLogManager.getInstance().addLog("review.prompt.yes",
                    "", System.currentTimeMillis());
                launchMarketPlace(mApplication.getPackageName());
                mApplication.neverPromptAppReview();
                
                // The field may already be null here, because the cancel and dismiss listeners
                // reset it, so each button checks before dismissing.
                if (mdlgAppReview != null) {
                    mdlgAppReview.dismiss();
                }
            }
        });

        final ImageButton ibtnNo = (ImageButton)mdlgAppReview.findViewById(R.id.btn_no);
        ibtnNo.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                YGLogManager.getInstance().addLog("review.prompt.no",
                    "", System.currentTimeMillis());
                mApplication.neverPromptAppReview();
                
                if (mdlgAppReview != null) {
                    mdlgAppReview.dismiss();
                }
            }
        });

        final ImageButton ibtnLater = (ImageButton)mdlgAppReview.findViewById(R.id.btn_later);
        ibtnLater.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                YGLogManager.getInstance().addLog("review.prompt.later",
                    "", System.currentTimeMillis());
                
                if (mdlgAppReview != null) {
                    mdlgAppReview.dismiss();
                }
            }
        });

        final ImageButton ibtnClose = (ImageButton)mdlgAppReview.findViewById(R.id.btn_close);
        ibtnClose.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                YGLogManager.getInstance().addLog("review.prompt.close",
                    "", System.currentTimeMillis());
                
                if (mdlgAppReview != null) {
                    mdlgAppReview.dismiss();
                }
            }
        });

        mdlgAppReview.setOnCancelListener(new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface arg0) {
                YGLogManager.getInstance().addLog("review.prompt.cancel",
                    "", System.currentTimeMillis());
                
                mdlgAppReview = null;
            }
        });

        mdlgAppReview.setOnDismissListener(new DialogInterface.OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface arg0) {
                mdlgAppReview = null;
            }
        });

        mdlgAppReview.show();
        YGLogManager.getInstance().addLog("review.prompt",
            "", System.currentTimeMillis());
    }
    
    /*****************************
     * PRIVATE
     *****************************/
    private void init() {
        setContentViewManually();

        mApplication = (YGApplication)getApplication();
        mApplication.setBaseActivity(this);
        // Start the notification service
        Intent intNotificationService = new Intent(YGNotificationService.ACTION_LAUNCH);
        // setPackage makes the action intent explicit to this app, since newer Android versions
        // refuse to start services from implicit intents.
        intNotificationService.setPackage(getPackageName());
        startService(intNotificationService);

        Preferences pref = mApplication.getPreferences();
        if (!pref.isInitialized()) {
            doFirstLaunchTasks(); // First launch tasks
            // The flag is set as soon as the seeding threads start, not when they finish, so a run
            // interrupted during seeding is not repeated.
            pref.setAppInitialized(true);
        }
        
        // Load the bundled app config
        new LoadBundledApplicationConfigTask().start();
        
        // Load new app config from the server
        loadApplicationConfigFromServer();

        if (mApplication.isLaunched()) {
            onLogoSplashCompleted();
        } else {
            displayLogoSplash();
        }
    }
    
    /**
     * The feeds and leaderboard loads run on two threads with no join, so the rest of init goes on
     * while the database is being filled.
     */
    private void doFirstLaunchTasks() {
        LoadBundledFeedsTask task = new LoadBundledFeedsTask();
        task.start();

        LoadBundledLeaderboardTask leaderboardTask = new LoadBundledLeaderboardTask();
        leaderboardTask.start();
    }

    private void displayLogoSplash() {
        mvvLogo = (VideoView)findViewById(R.id.vv_logo);
        mvvLogo.setVisibility(View.VISIBLE);

        mvvLogo.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + LOGO_VIDEO));
        mvvLogo.setOnCompletionListener(this);
        mvvLogo.setOnPreparedListener(this);
        mvvLogo.setOnErrorListener(this);
    }
    
    /**
     * Hides the logo, then decides between the runtime flow and starting the game. With the
     * runtime missing or outdated, it prompts for the store when installs from unknown sources are
     * off, installs a cached installer when one exists, and otherwise downloads the installer from
     * the "air_runtime" package URL or prompts when there is none. Every one of those branches
     * returns without starting the game.
     */
    private void onLogoSplashCompleted() {
        if (mvvLogo != null) {
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
            mvvLogo.startAnimation(fadeOutAnimation);
            
            mvvLogo.setVisibility(View.GONE);
            // Clearing the field keeps onPause and onResume from touching the hidden view and
            // makes a second call skip this block.
            mvvLogo = null;
        }
        // Check the status of AIR
        if (isAIRRequired()) {
            int status = isAIRRuntimeInstalled();
            if (status > 0) {
                // The setting defaults to 0 when absent, which counts as not allowed, and the
                // method falls back to the store prompt.
                int installPermission = Settings.Secure.getInt(
                    getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
                // Not allowed to install from unknown source
                if (installPermission != 1) {
                    // Show prompt
                    promptAIRInstallation(this);
                    return;
                }

                String strAIRPath = null;
                Preferences pref = mApplication.getPreferences();
                if (pref != null) {
                    strAIRPath = pref.getAIRLocalCache();
                }
                // Has never downloaded AIR Runtime
                if (strAIRPath == null) {
                    // The "air_runtime.package" row comes from the file configs stored by
                    // updateApplicationConfigOnLocalDatabase.
                    strAIRPath = getPackageUrl("air_runtime");
                    if (strAIRPath != null) {
                        URI uriAIR = null;
                        try {
                            uriAIR = new URI(strAIRPath);
                        } catch (URISyntaxException e) {
                            // Do nothing here
                        }
                        // Download AIR Runtime
                        if (mAIRLoader == null) {
                            mAIRLoader = new YGFileDownloader(this, mhandlerPkgInstaller);
                            mAIRLoader.execute(uriAIR);
                            YGLogManager.getInstance().addLog("air.download.start",
                                "", System.currentTimeMillis());
                        }
                        return;
                    } else {
                        // Show prompt
                        promptAIRInstallation(this);
                        return;
                    }
                } else {
                    // A cached installer path is reused without downloading again; the
                    // downloader's FILE_DOWNLOADED handler stored that path.
                    installPackage(strAIRPath);
                    return;
                }
                
            } else {
                // With the runtime installed, any cached installer file is deleted and its path
                // cleared.
                updateAIRLocalCache(null);
            }
        }
        // AIR is installed or is not required
        // Start the next activity if need
        startGameActivity();
    }
    
    /**
     * Records the time in preferences, then opens the package file with the package-archive MIME
     * type. The result comes back as ACT_PKG_INSTALLER, where onActivityResult checks again
     * whether the runtime is now installed.
     */
    private void installPackage(String strPkgPath) {
        Preferences pref = mApplication.getPreferences();
        if (pref != null) {
            pref.setLastAIRInstallerTime(System.currentTimeMillis());
        }
        // Do open file
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Use Uri.fromFile
        Uri uri = Uri.fromFile(new File(strPkgPath));
        intent.setDataAndType(uri,
                "application/vnd.android.package-archive");

        startActivityForResult(intent, ACT_PKG_INSTALLER);
        // Save log
        YGLogManager.getInstance().addLog("air.installer.start",
            "", System.currentTimeMillis());
    }
    
    /**
     * Builds the runtime prompt as a standard AlertDialog, with text chosen by status; any status
     * other than an upgrade shows the install text. Both buttons finish the activity, and the
     * positive one opens the store first.
     */
    private void promptAIRInstallation(int status) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.air_dlg_title);
        switch (status) {
        case AIR_NEED_INSTALL:
            builder.setMessage(R.string.air_dlg_text_install);
            break;

        case AIR_NEED_UPGRADE:
            builder.setMessage(R.string.air_dlg_text_upgrade);
            break;

        default:
            builder.setMessage(R.string.air_dlg_text_install);
            break;
        }
        builder.setPositiveButton(R.string.air_dlg_yes,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    YGLogManager.getInstance().addLog("air.prompt.ok",
                        mCurAirVer, System.currentTimeMillis());
                    // User choose to download AIR Runtime
                    launchMarketPlace(AIR_RUNTIME_PACKAGE_ID);
                    finish();
                }
            });
        builder.setNegativeButton(R.string.air_dlg_no,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    YGLogManager.getInstance().addLog("air.prompt.cancel",
                        mCurAirVer, System.currentTimeMillis());
                    finish();
                }
            });
        builder.create();

        builder.show();
        YGLogManager.getInstance().addLog("air.prompt",
            mCurAirVer, System.currentTimeMillis());
    }
    
    /**
     * Deletes the previously cached installer file when the new path differs, compared without
     * regard to case, then stores the new path. For cached "/c/a.apk" and null, a.apk is deleted
     * and null stored; for the same path the file is kept.
     */
    private void updateAIRLocalCache(String strPkgPath) {
        String strCachePath = null;
        Preferences pref = mApplication.getPreferences();
        if (pref != null) {
            strCachePath = pref.getAIRLocalCache();
        }
        // Delete the previous cache if it is replaced
        if (strCachePath != null && !strCachePath.equalsIgnoreCase(strPkgPath)) {
            File cacheFile = new File(strCachePath);
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
        }
        pref.setAIRLocalCache(strPkgPath);
    }
    
    /**
     * At most one config request is in flight; the callbacks clear mrequestAppConfig, so a later
     * call can fetch again.
     */
    private void loadApplicationConfigFromServer() {
        if (mrequestAppConfig == null) {
            // Get the application configuration
            mrequestAppConfig = mApplication.getRequestFactory().createRequestGetAppConfig(this,
                mApplication.getAppId(), mApplication.getPlayer().getYoinkId());
            // Make sure the request is instantiated successfully
            if (mrequestAppConfig != null) {
                mrequestAppConfig.submit();
            }
        }
    }
    
    /**
     * Runs on the LoadBundledApplicationConfigTask thread. Unparseable JSON returns false;
     * otherwise the config is stored only if its version is newer than the stored one.
     */
    protected boolean loadBundledApplicationConfig() {
        String rawConfig = FileUtils.raw2String(mApplication.getResources(), 
            mApplication.getDefaultAppConfigResId());
        AppConfigObject config = null;
        // Analyze the bundled text
        try {
            config = new AppConfigObject(rawConfig);
        } catch (JSONException je) {
            Log.e("YGBaseActivity", "Failed to load bundled default configs.");
            return false;
        }
        return updateApplicationConfigOnLocalDatabase(config);
    }
    
    /**
     * Replaces the whole leaderboard_scores table with the bundled scores in one transaction.
     * Because the delete is inside the transaction, an exception during the inserts rolls it back
     * and leaves the old rows in place.
     */
    private boolean loadBundledLeaderboard() {
        String rawLeaderboard = FileUtils.raw2String(mApplication.getResources(), 
            mApplication.getDefaultLeaderboardResId());
        LeaderboardScoreArray scoreBoard = null;
        // Analyze the bundled text
        try {
            scoreBoard = new LeaderboardScoreArray(rawLeaderboard);
        } catch (JSONException je) {
            return false;
        }
        // Save the bundled leaderboard
        int length = scoreBoard.length();
        SQLiteDatabase db = mApplication.getWritableDatabase();

        LeaderboardScoreObject scoreData = null;
        long timeStamp = System.currentTimeMillis();
        ContentValues values = new ContentValues();

        db.beginTransaction();
        db.delete("leaderboard_scores", null, null);

        try {
            for (int i = 0; i < length; i++) {
                scoreData = scoreBoard.get(i);

                values.clear();

                values.put("leaderboard_type",
                    scoreData.getScoreType());
                values.put("yoink_id",
                    scoreData.getYoinkId());
                values.put("play_id",
                    scoreData.getPlayId());
                values.put("nick_name",
                    scoreData.getNickName());
                values.put("first_name",
                    scoreData.getFirstName());
                values.put("last_name",
                    scoreData.getLastName());
                values.put("score",
                    scoreData.getScore());
                values.put("global_rank",
                    scoreData.getGlobalRank());
                values.put("friend_rank",
                    scoreData.getFriendRank());
                values.put("photo_1", "");
                values.put("photo_2", "");
                values.put("created_time", timeStamp);
                values.put("modifieded_time", timeStamp);
                values.put("server_time", timeStamp);

                // A failed single insert is only logged and the loop goes on, so the transaction
                // can still commit with some rows missing.
                if (db.insert("leaderboard_scores", null, values) <= 0) {
                    Log.e("YGBaseActivity", "loadBundledFeeds: Failed to store score record to database.");
                }
            }
            
            db.setTransactionSuccessful();
        } catch (Exception e) {
            return false;
        } finally {
            db.endTransaction();
        }
        
        return true;
    }
    
    /**
     * Replaces the feeds table with the bundled feeds in one transaction. Feeds with a null
     * message are skipped, and params are stored as their string form only when present.
     */
    private boolean loadBundledFeeds() {
        String rawFeeds = FileUtils.raw2String(mApplication.getResources(), 
            mApplication.getDefaultFeedsResId());
        FeedArray arrFeeds = null;
        // Analyze the bundled text
        try {
            arrFeeds = new FeedArray(rawFeeds);
        } catch (JSONException je) {
            Log.e("YGBaseActivity", "Failed to load bundled default feeds.");
            return false;
        }
        // Save the bundled feeds
        int length = arrFeeds.length();
        SQLiteDatabase db = mApplication.getWritableDatabase();

        FeedObject feedObj = null;
        long timeStamp = System.currentTimeMillis();
        ContentValues values = new ContentValues();

        db.beginTransaction();
        db.delete("feeds", null, null);

        try {
            for (int i = 0; i < length; i++) {
                feedObj = arrFeeds.get(i);

                values.clear();

                String message = feedObj.getMessage();
                if (message != null) {
                    values.put("message", message);

                    values.put("feed_id", feedObj.getId());
                    values.put("type", feedObj.getFeedAction());
                    if (feedObj.getActionParams() != null)
                        values.put("params", feedObj.getActionParams().toString());
                    values.put("photo_url", feedObj.getPhotoUrl());
                    values.put("created_time", timeStamp);
                    values.put("modifieded_time", timeStamp);
                    values.put("server_time", timeStamp);

                    if (db.insert("feeds", null, values) <= 0) {
                        Log.e("YGBaseActivity", "loadBundledFeeds: Failed to store feed record to database.");
                    }
                }
            }
            
            db.setTransactionSuccessful();
        } catch (Exception e) {
            return false;
        } finally {
            db.endTransaction();
        }
        
        return true;
    }
    
    /**
     * Stores a config only if its version is newer than the stored one, and the version is saved
     * only after both the content and file sections commit. A failure therefore leaves the old
     * version, so the next load tries again. Synchronization on the activity keeps the
     * bundled-config thread and the server response from interleaving their transactions.
     */
    private synchronized boolean updateApplicationConfigOnLocalDatabase(AppConfigObject appConfig) {
        long version = appConfig.getVersion();
        // The configuration has been loaded already
        Preferences pref = mApplication.getPreferences();
        // For example, stored version 4 with incoming 4 returns false at once, while 5 goes on to
        // rewrite the records.
        if (version <= pref.getAppConfigVersion()) {
            return false;
        }
        // Start save configs to local
        ContentConfigArray arrConfig = appConfig.getContentConfigs();
        if (arrConfig == null) {
            Log.e("YGBaseActivity", "Failed to load bundled default content configs.");
            return false;
        }
        
        int length = arrConfig.length();
        if (length == 0) {
            Log.e("YGBaseActivity", "No content config.");
            return false;
        }
        
        SQLiteDatabase db = mApplication.getWritableDatabase();

        ContentConfigObject configObj = null;
        long timeStamp = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        String tag = null;

        db.beginTransaction();

        try {
            for (int i = 0; i < length; i++) {
                configObj = arrConfig.get(i);

                if (configObj != null) {
                    String name = configObj.getName();
                    // Existing rows such as "game.root", "game.package" and "game.package.cache"
                    // are renamed with ".save" rather than deleted. The exact-tag lookups no
                    // longer see them, and deleteCachedContents removes them later; rows already
                    // ending in ".save" gain another suffix.
                    tag = name + ".%";
                    // Mark all the existing records as saved
                    Cursor cursor = db.query("app_data", null, "tag like ?", new String[] { tag }, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            String configTag = cursor.getString(cursor.getColumnIndex("tag"));

                            values.clear();
                            values.put("tag", configTag + PKG_SUFFIX_SAVE);
                            values.put("modifieded_time", timeStamp);
                            // Save to local persistent storage
                            db.update("app_data", values, "tag=?", new String[] { configTag });
                                
                        } while (cursor.moveToNext());
                    }

                    if (cursor != null) {
                        cursor.close();
                    }
                    
                    // root
                    String root = configObj.getRoot();
                    if (root != null) {
                        tag = name + "." + "root";

                        values.clear();
                        values.put("tag", tag);
                        values.put("value", root);
                        values.put("type", "text");
                        values.put("created_time", timeStamp);
                        values.put("modifieded_time", timeStamp);
                        db.insert("app_data", null, values);
                    }
                    
                    // startPage
                    String startPage = configObj.getStartPage();
                    if (startPage != null) {
                        tag = name + "." + "start_page";

                        values.clear();
                        values.put("tag", tag);
                        values.put("value", startPage);
                        values.put("type", "text");
                        values.put("created_time", timeStamp);
                        values.put("modifieded_time", timeStamp);
                        db.insert("app_data", null, values);
                    }
                    
                    // packageUrl
                    String packageUrl = configObj.getPackageUrl();
                    if (packageUrl != null) {
                        tag = name + "." + "package";

                        values.clear();
                        values.put("tag", tag);
                        values.put("value", packageUrl);
                        values.put("type", "text");
                        values.put("created_time", timeStamp);
                        values.put("modifieded_time", timeStamp);
                        db.insert("app_data", null, values);
                        // New entry of package status
                        tag = tag + PKG_SUFFIX_STATUS;

                        values.clear();
                        values.put("tag", tag);
                        // A new status of 0 makes the next restoreContentPackage() pass download
                        // the package from the URL just stored.
                        values.put("value", 0);
                        values.put("type", "integer");
                        values.put("created_time", timeStamp);
                        values.put("modifieded_time", timeStamp);
                        db.insert("app_data", null, values);
                        
                    } else {
                        // No package url, drop the saved records
                        db.delete("app_data", "tag like ?",
                            new String[] { name + ".%" + PKG_SUFFIX_SAVE });
                    }
                    
                }
            }
            
            db.setTransactionSuccessful();
        } catch (Exception e) {
            
            return false;
        } finally {
            db.endTransaction();
        }
        // Handling files
        arrConfig = appConfig.getFileConfigs();
        if (arrConfig != null) {
            length = arrConfig.length();
            
            db.beginTransaction();

            try {
                for (int i = 0; i < length; i++) {
                    configObj = arrConfig.get(i);

                    if (configObj != null) {
                        String name = configObj.getName();
                        
                        // packageUrl
                        String packageUrl = configObj.getPackageUrl();
                        if (packageUrl != null) {
                            tag = name + "." + "package";

                            values.clear();
                            values.put("tag", tag);
                            values.put("value", packageUrl);
                            values.put("type", "text");
                            values.put("modifieded_time", timeStamp);

                            // An update that matches no row falls back to an insert, with
                            // created_time added only for the new row.
                            if (db.update("app_data", values, "tag=?", new String[] { tag }) < 1) {
                                values.put("created_time", timeStamp);
                                db.insert("app_data", null, values);
                            }
                        }
                    }
                }
                
                db.setTransactionSuccessful();
            } catch (Exception e) {
                
                return false;
            } finally {
                db.endTransaction();
            }
        }
        
        // Update the configuration version after all the configurations were loaded successfully.
        pref.setAppConfVersion(version);
        
        return true;
    }
    
    /**
     * Writes the downloaded bytes to a new "ygpkg*.tmp" file in the cache folder and records its
     * path under "<name>.package.cache" for restoreContentPackage to open. It returns false for a
     * null result, a file that cannot be created or written, or a failed insert; the failed insert
     * also deletes the file.
     */
    private boolean onPackageDownloaded(WSRequest request, String contentsTag) {
        // Save the incoming package for latter uses
        byte[] fileData = (byte[])request.getResult();
        if (fileData != null) {
            File  cacheDir = getCacheDir();

            File  cacheFile = null;
            try {
                // Create a temporary file for saving the contents
                cacheFile = File.createTempFile("ygpkg", ".tmp", cacheDir);
            } catch (IOException e) {
                return false;
            }

            String cacheFilePath = cacheFile.getAbsolutePath();
            // Export the contents to disk file
            if (!FileUtils.exportToFile(cacheFilePath, fileData)) {
                return false;
            }
            SQLiteDatabase db = mApplication.getWritableDatabase();
            String tag = contentsTag + "." + "package" + PKG_SUFFIX_CACHE;

            long timeStamp = System.currentTimeMillis();
            ContentValues values = new ContentValues();

            values.put("tag", tag);
            values.put("value", cacheFilePath);
            values.put("type", "text");
            values.put("created_time", timeStamp);
            values.put("modifieded_time", timeStamp);

            if (db.insert("app_data", null, values) <= 0) {
                cacheFile.delete();
                return false;
            }
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Returns the newest "<name>.package" value, or null when no row exists; for "air_runtime"
     * this is the installer URL.
     */
    private String getPackageUrl(String contentsTag) {
        SQLiteDatabase db = mApplication.getReadableDatabase();
        String tag = contentsTag + "." + "package";

        String packageUrl = null;
        Cursor cursor = db.query(
            "app_data",
            null, 
            "tag=?",
            new String[] { tag }, 
            null, 
            null,  
            "modifieded_time DESC");
        if (cursor != null && cursor.moveToFirst()) {
            packageUrl = cursor.getString(cursor.getColumnIndex("value"));
        }
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        
        return packageUrl;
    }
    
    /**
     * Starts a package download unless one is already queued for the name. The status becomes 1
     * before the request is submitted, so the next restoreContentPackage() pass skips it while it
     * runs. Without a URL nothing happens and the status stays as it was.
     */
    private void downloadContentsPackage(String contentsTag) {
        // containsValue scans the whole map, which is fine for the few packages a config lists.
        if (mrequestQueueDownload.containsValue(contentsTag)) {
            return;
        }
        // Look up the package url
        SQLiteDatabase db = mApplication.getWritableDatabase();
        String tag = contentsTag + "." + "package";

        String packageUrl = null;
        Cursor cursor = db.query(
            "app_data",
            null, 
            "tag=?",
            new String[] { tag }, 
            null, 
            null,  
            "modifieded_time DESC");
        if (cursor != null && cursor.moveToFirst()) {
            packageUrl = cursor.getString(cursor.getColumnIndex("value"));
        }
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        // There is no info on database.
        if (packageUrl == null || packageUrl.length() == 0) {
            return;
        }
        
        WSRequest request = mApplication.getRequestFactory().createRequestGetImage(
            this, packageUrl);
        // Make sure the request is instantiated successfully
        if (request != null) {
            tag = tag + PKG_SUFFIX_STATUS;
            // Save the status, downloading
            ContentValues values = new ContentValues();
            values.put("value", String.valueOf(1));
            values.put("modifieded_time", System.currentTimeMillis());
            db.update("app_data", values, "tag=?", new String[] { tag });
            
            // The mapping is what lets receivedResponse and receivedError find the contents name
            // for this request.
            mrequestQueueDownload.put(request, contentsTag);
            request.submit();
            YGLogManager.getInstance().addLog("nuf.update.start_downloading",
                contentsTag, System.currentTimeMillis());
        }
    }
    
    /**
     * The OK button finishes the activity, but the dialog is cancelable, so back only dismisses it
     * and leaves the activity open.
     */
    protected void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getText(R.string.download_error_title));
        builder.setMessage(getText(R.string.download_error_text));
        builder.setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Exit
                    finish();
                }
            });
        builder.create();

        builder.show();
    }
    
    /**
     * Runs loadBundledLeaderboard on its own thread so the JSON parsing and database writes stay
     * off the main thread.
     */
    public class LoadBundledLeaderboardTask extends Thread {
        @Override
        public void run() {
            loadBundledLeaderboard();
        }
    }
    
    /**
     * Runs loadBundledFeeds on its own thread, started together with the leaderboard task on first
     * launch.
     */
    public class LoadBundledFeedsTask extends Thread {
        @Override
        public void run() {
            loadBundledFeeds();
        }
    }
    
    /**
     * Runs the bundled config load off the main thread, alongside the server config request.
     */
    public class LoadBundledApplicationConfigTask extends Thread {
        @Override
        public void run() {
            loadBundledApplicationConfig();
        }
    }
    
    /**
     * Unzips one contents package in the background. On success it logs the update and deletes the
     * cached file and saved rows; on failure the status stays 2, so the next
     * restoreContentPackage() pass tries the restore again.
     */
    public class RestoreContentsTask extends Thread {
        private String mContentsName = null;
        public RestoreContentsTask(String contentsName) {
            // A null name throws in the constructor, on the caller's thread, before any thread
            // starts.
            if (contentsName == null) {
                throw new IllegalArgumentException("The argument 'contentsName' cannot be null");
            }
            mContentsName = contentsName;
        }

        @Override
        public void run() {
            if (restoreContentPackage(mContentsName)) {
                YGLogManager.getInstance().addLog("nuf.update.updated",
                    mContentsName, System.currentTimeMillis());
                // Delete the cached content
                deleteCachedContents(mContentsName);
            }
        }
    }
    
}
