/*
 * Runs a user-flow web page on top of YGLocalWebActivity and stores what the page returns. The
 * flow name comes from the launching Intent or defaults to "nuf", and a local flow is loaded only
 * if its file exists; otherwise an alert closes the screen. When the page reports that it has
 * finished, its JSON result updates the stored token and player profile, and the activity
 * finishes. Opening and closing are announced as platform events and logged once each, with the
 * close sent only when the activity is actually finishing.
 */
package com.telsatia.lib.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.telsatia.lib.R;
import com.telsatia.lib.facebook.FBSession;
import com.telsatia.lib.js.YGAuthenticationListener;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.manager.YGPlatformEventManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.widget.ContentsStatusEvent;
import com.telsatia.lib.widget.YGPlatformEvent;
import com.telsatia.lib.ws.model.ContentResultObject;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;

public class YGUserFlowActivity extends YGLocalWebActivity {
    /**
     * Intent extra key that holds the flow name; CONTENTS_NAME is used when the extra is absent.
     */
    public static final String USERFLOW_NAME = "UserflowName";
    public static final String CONTENTS_NAME = "nuf";
    public static final String CONTENTS_NAME_PROMPT = "nuf_prompt";
    public static final String CONTENTS_NAME_FB = "nuf_fb";
    
    
    /**
     * Log tags are this prefix followed by .start or .end.
     */
    protected String LOG_TAG_PREFIX = "nuf";

    // The start is told once, as the end is: not again when the screen comes back from the background
    private boolean mStartTold = false;

    /**
     * Runs after the base onCreate has inflated the layout and found the WebView, which
     * loadContents needs. The splash is enabled first so that loadContents shows it.
     */
    private void init()
    {
        mUseLoadingSplash = true;
        String contentsName = null;
        
        // use the flow name passed in the Intent, if any
        Intent intent = getIntent();
        if (intent != null) {
            contentsName = intent.getStringExtra(USERFLOW_NAME);
        }
        
        // if no explicit name has been put in Intent, use default name
        if (contentsName == null) {
            contentsName = CONTENTS_NAME;
        }
        
        // Check available
        String contentPath = getContentPath(contentsName);
        // A path containing :// is treated as a remote URL and loaded without a check.
        if (contentPath.contains("://") == true) // url (internet address)
        {
            loadContents(contentsName);
        }
        else // local file
        {
            StringBuilder sb = new StringBuilder(); 
            // Local paths are relative to /data/data/<package>. Parsing the string as a file URL
            // and taking its path gives the plain file path; if parsing fails, the full string is
            // kept.
            sb.append("file:///data/data/").append(getApplication().getPackageName()).append("/").append(contentPath);
            String url = sb.toString();      
            try{
                url = new URL(url).getPath();
            }catch (MalformedURLException e)
            {
            }
            File fileScript = new File(url);
            if (fileScript.exists())
                loadContents(contentsName);
            else
                showAlertNotAvailableNow();
        }
    }

    /**
     * Adds the listener before starting the login.
     */
    private void loginFBConnect(YGAuthenticationListener listener)
    {
        FBSession.getInstance().addAuthListener(listener);
        FBSession.getInstance().login(this);
    }
    
    private void showAlertNotAvailableNow()
    {
        // OK and cancel both finish the activity, so the screen never stays open without its
        // content.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getText(R.string.nuf_not_available_title));
        builder.setMessage(getText(R.string.nuf_not_available_text));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        builder.create();
        builder.show();
    }
    
    /**
     * Acts only on connect-required messages, starting a login with the listener carried in obj.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {   
            switch(msg.what)
            {
                case ContentsStatusEvent.FACEBOOK_CONNECT_REQUIRED:
                    YGAuthenticationListener listener = (YGAuthenticationListener)msg.obj;
                    loginFBConnect(listener);
                    break;
                default:
                    break;
            }
        }
        
    };
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Passes the result to the login session started by loginFBConnect.
        FBSession.getInstance().authorizeCallback(requestCode, resultCode, data);
    }

    @Override
    protected void onClickBack()
    {
        // Back closes the screen only while the page is still loading. Once the page has loaded,
        // the base class still forwards the key to the page's callback.
        if (!mContentsLoaded)
            finish();
    }

    @Override
    public void onContentStatusChanged(ContentsStatusEvent event)
    {
        // The superclass still posts every event to the base handler, so the finished, loaded and
        // other base cases run as before; this method adds its own messages.
        super.onContentStatusChanged(event);
        int messageID = event.getType();
        Message msg = new Message();
        msg.what = messageID;
        switch (messageID)
        {
        case ContentsStatusEvent.WS_RESPONSE_SUCCESS:
        case ContentsStatusEvent.WS_RESPONSE_ERROR:
            // Response messages carry the callback name and the JSON text in a map.
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("callback", event.getMessage());
            data.put("json", (String)event.getData());
            msg.obj = data;
            mHandler.sendMessage(msg);
            break;
        case ContentsStatusEvent.FACEBOOK_CONNECT_REQUIRED:
            msg.obj = event.getData();
            mHandler.sendMessage(msg);
            break;
        default:
            break;
        }
    }
    
    @Override
    protected void onContentsFinished(ContentsStatusEvent event)
    {
        // A null or empty payload means registration did not finish; the activity still finishes.
        String payload = (String)event.getData();
        if (payload != null && payload.length() != 0)
        {
            Log.d("NewUserFlowActivity.onContentsFinished", "Registered");
            ContentResultObject resultObject = null;
            try {
                resultObject = new ContentResultObject(payload);
            } catch (JSONException e) {
                // An unparseable payload finishes the activity at once and saves nothing.
                finish();
                return;
            }
            YGApplication app = (YGApplication)getApplication();
            
            String token = resultObject.getYoinkToken();
            // A non-empty token is stored, broadcast to receivers that hold the player-info
            // permission, and followed by submitting local high scores if a base activity exists.
            if (token != null && token.length() > 0) {
                app.getPreferences().setYoinkToken(token);
                Intent intent = new Intent(YGApplication.ACTION_UPDATE_PLAYER_INFO);
                intent.putExtra(YGApplication.INFO_YOINK_TOKEN, token);
                app.sendBroadcast(intent, YGApplication.PERMISSION_PLAYER_INFO);
                
                YGBaseActivity activity = app.getBaseActivity();
                if (activity != null) {
                    activity.submitLocalHighScores();
                }
            }
            
            // Profile fields are overwritten only when the result has them, meaning non-null
            // strings and positive numbers, so a missing field keeps its old value.
            Player player = app.getPlayer();

            String value = resultObject.getNickname();
            if (value != null) player.setNickname(value);
            
            value = resultObject.getFirstName();
            if (value != null) player.setFirstName(value);
            
            value = resultObject.getLastName();
            if (value != null) player.setLastName(value);
            
            int intValue = resultObject.getYoinkId();
            if (intValue > 0) player.setYoinkId(intValue);
            
            intValue = resultObject.getGender();
            if (intValue > 0) player.setGender(intValue);
            
            Date date = resultObject.getBirthday();
            if (date != null) player.setBirthday(date);
            
            app.getPreferences().savePlayer(player);
        }
        else
        {
            Log.d("NewUserFlowActivity.onContentsFinished", "Registeration is not finished...");
        }
        finish();
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        
        init();
    }
    
    @Override
    protected void onPause()
    {
        // isFinishing separates closing from a mere pause, so the close event and the end log fire
        // when the screen leaves, not on every pause. The logs are posted right after the end
        // entry is added.
        if (isFinishing()) {
            YGApplication app = (YGApplication)getApplication();
            YGPlatformEventManager pfManager = app.getPFEventManager();
            if (pfManager != null)
                pfManager.raisePlatformEvent(this, YGPlatformEvent.PF_EVENT_CLOSE_USER_FLOW, null);
            
            YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".end", mContentsName, System.currentTimeMillis());          
            YGLogManager.getInstance().postLogs();
        }
        
        super.onPause();
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        // The superclass onStart runs before this check on every start, so listener registration
        // still happens each time.
        if (mStartTold)
            return;
        mStartTold = true;
        
        YGApplication app = (YGApplication)getApplication();
        YGPlatformEventManager pfManager = app.getPFEventManager();
        if (pfManager != null)
            pfManager.raisePlatformEvent(this, YGPlatformEvent.PF_EVENT_OPEN_USER_FLOW, null);
        
        /* Log data */
        YGLogManager.getInstance().addLog(LOG_TAG_PREFIX + ".start", mContentsName, System.currentTimeMillis());     
    }
}
