/*
 * Hosts web content in a YGWebView and bridges it to native Android input and platform events. The
 * page's address is read from the app_data table and loaded behind an optional splash, which is
 * hidden when the content reports it has loaded. Status events from the content enter through
 * onContentStatusChanged and are re-posted to a Handler, which dispatches them to protected hooks
 * that subclasses override. Once the page names a JavaScript input callback, touches are rescaled
 * into an 800x480 content space and back-key presses are encoded, and both are sent by loading
 * javascript: URLs. A second callback receives platform events, and the activity is registered for
 * those events only between onStart and onStop.
 */
package com.telsatia.lib.app;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.telsatia.lib.R;
import com.telsatia.lib.manager.YGPlatformEventManager;
import com.telsatia.lib.service.YGHttpService;
import com.telsatia.lib.widget.ContentsStatusEvent;
import com.telsatia.lib.widget.ContentsStatusListener;
import com.telsatia.lib.widget.YGPlatformEvent;
import com.telsatia.lib.widget.YGPlatformEventListener;
import com.telsatia.lib.widget.YGWebView;
import com.telsatia.lib.ws.model.MethodParamArray;

import java.io.File;

import org.json.JSONArray;

public class YGLocalWebActivity extends Activity implements YGPlatformEventListener, ContentsStatusListener {
	 /**
	  * Logical size of the content area; touch coordinates are mapped into this 800 by 480 space.
	  */
	 private static final float GAME_CONTENTS_X = 800.0f;
	 private static final float GAME_CONTENTS_Y = 480.0f;
	 
    protected YGWebView mWebView = null;
    protected RelativeLayout mLoadingScreen = null;
    
    protected String mContentsName = null;
    protected boolean mUseLoadingSplash = false;
    protected boolean mContentsLoaded = false;
    
    protected int mLoadingScreenBG = R.layout.splash_screen;
    
    private YGHttpService mHttpService = null;
    /**
     * Name of the JavaScript function that receives touch and back-key events; while it is null,
     * neither kind is forwarded.
     */
    private String mcallbackInputEvent = null;
    
    /* attribute for handling locally fired input event. The mWebView will have same event listener */
    private View.OnTouchListener mlistenerOnTouch = new View.OnTouchListener()
	    {		
			public boolean onTouch(View v, MotionEvent event) 
			{
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) 
				{			
					// Removes the letterbox offset, then scales: on a 1280x720 screen (ratio
					// 0.6667, offset X 40), a touch at (640,360) becomes (400,240), the centre of
					// the content.
					float x = (event.getX() - mConvOffsetX ) * mConvRatio;
					float y = (event.getY() - mConvOffsetY) * mConvRatio;
					
					// The event string is action,x,y, so that press is sent as "0,400.0,240.0"
					// because ACTION_DOWN is 0.
					String strEvent = String.valueOf(action) + "," + String.valueOf(x) + "," + String.valueOf(y);
					String strUrl = "javascript:" + mcallbackInputEvent + "('" + strEvent + "')";
										
					if (mWebView != null)				
						mWebView.loadUrl(strUrl);					
		    	}
				
		    	// Returning false leaves the touch unconsumed, so the WebView still handles it
		    	// normally.
		    	return false;
			}
	    };
	    
	/**
	 * These must be set before the touch listener is installed, because with the initial ratio of
	 * 0 every touch would map to (0,0).
	 */
	float mConvRatio = 0.0f;
	float mConvOffsetX = 0.0f;
	float mConvOffsetY = 0.0f;
    
    /**
     * JavaScript function that receives platform event types; null disables forwarding.
     */
    private String mcallbackYGPFEvent = null;

    /**
     * Creates the HTTP service lazily on first use, serving from the app's assets and its
     * /data/data/<package> directory, and reuses it afterwards.
     */
    private YGHttpService getHttpService()
    {
        if (mHttpService == null)
            mHttpService = new YGHttpService(getApplicationContext().getAssets(), new File("/data/data/" + getPackageName()));
        
        return mHttpService;
    }
    
    /**
     * setLayoutResourceIds runs before setContentView, so work done in that hook happens before
     * the layout is inflated; the WebView lookup needs the inflated layout.
     */
    private void init()
    {
        setLayoutResourceIds();
        setContentView( R.layout.web_contents_screen);
        
        mWebView = (YGWebView)findViewById(R.id.wv_contents);
    }
    
    /**
     * Fits the 800x480 content on screen while keeping its shape. A screen wider than 5:3 is
     * limited by height and padded left and right; any other screen is limited by width and padded
     * top and bottom. The ratio is content units per screen pixel.
     */
    private void resetConversionParameters()
    {
    	// Get screen dimension
    	DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float screenH = (float) metrics.heightPixels;
        float screenW = (float) metrics.widthPixels;
        
        // reset parameters
        if ((screenW / screenH) > (GAME_CONTENTS_X / GAME_CONTENTS_Y))
        {
        	// On a 1280x720 screen the ratio is 480/720 = 0.6667, the content spans 1200 px, so
        	// offset X is (1280-1200)/2 = 40.
        	mConvRatio = GAME_CONTENTS_Y / screenH;
        	mConvOffsetX = (screenW - (GAME_CONTENTS_X / mConvRatio)) / 2.0f;
        	mConvOffsetY = 0.0f;
        }
        else
        {
        	// On a 720x1280 screen the ratio is 800/720 = 1.111, the content spans 432 px tall, so
        	// offset Y is (1280-432)/2 = 424.
        	mConvRatio = GAME_CONTENTS_X / screenW;
        	mConvOffsetY = (screenH - (GAME_CONTENTS_Y / mConvRatio)) / 2.0f;
        	mConvOffsetX = 0.0f;
        }
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) 
    {
    	int keyCode = event.getKeyCode();
    	int keyAction = event.getAction();
    	
    	// The back press is consumed here: onClickBack runs first, then the page is told if it has
    	// a callback.
    	if (keyCode == KeyEvent.KEYCODE_BACK && keyAction == KeyEvent.ACTION_DOWN)
    	{
    		onClickBack();
    		
        	if (mcallbackInputEvent != null)				
        	{
        		// Packs the key code and action into one number: KEYCODE_BACK 4 and ACTION_DOWN 0
        		// give 4*65536+0 = 262144, sent as "262144,0,0" in the same shape as a touch
        		// event.
        		keyCode = keyCode * 65536 + keyAction;
                String strEvent = String.valueOf(keyCode) + ",0,0" ;
                String strUrl = "javascript:" + mcallbackInputEvent + "('" + strEvent + "')";
                
                mWebView.loadUrl(strUrl);
        	}
            
    		// skip super's dispatchKeyEvent(..)
    		return true;
    	}
    		
        return super.dispatchKeyEvent(event);
    }

    /**
     * Resolves the root directory and start page for the named content from app_data. For each
     * one, a row tagged with a .save suffix wins over the plain tag, and among matching rows the
     * newest by modifieded_time is taken. For the name "nuf" the lookups are nuf.root.save,
     * nuf.root, nuf.start_page.save and then nuf.start_page. The result is root/startPage.
     */
    protected String getContentPath( String name )
    {
        YGApplication app = (YGApplication)getApplication();
        SQLiteDatabase db = app.getReadableDatabase();
        
        String root = null;
        String startPage = null;
        
        // get root directory, preferring the saved entry
        String tag = name + "." + "root";
        Cursor cursor = db.query(
                "app_data", null,
                "tag=?", new String[] { tag + ".save" },
                null, null, "modifieded_time DESC");
        if (cursor != null)
        {
            if (cursor.moveToFirst())
                root = cursor.getString(cursor.getColumnIndex("value"));
            cursor.close();
        }
        
        if (root == null)
        {
            cursor = db.query("app_data", null,
                    "tag=?", new String[] { tag },
                    null, null, "modifieded_time DESC");
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                    root = cursor.getString(cursor.getColumnIndex("value"));
                cursor.close();
            }
        }
    
        // get start page, preferring the saved entry
        tag = name + "." + "start_page";
        cursor = db.query("app_data", null,
                "tag=?", new String[] { tag + ".save" },
                null, null, "modifieded_time DESC");
        if (cursor != null)
        {
            if (cursor.moveToFirst())
                startPage = cursor.getString(cursor.getColumnIndex("value"));
            cursor.close();
        }
        
        if (startPage == null)
        {
            cursor = db.query("app_data", null,
                    "tag=?", new String[] { tag },
                    null, null, "modifieded_time DESC");
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                    startPage = cursor.getString(cursor.getColumnIndex("value"));
                cursor.close();
            }
        }
    
        return root + "/" + startPage;
    }
    
    public final String getContentsName()
    {
        return mContentsName;
    }
    
    /**
     * Creates the service if needed, then waits until it reports ready before returning its port;
     * it returns 0 only if no service exists.
     */
    public int getHttpServicePort()
    {
        if (mHttpService == null)
        	getHttpService();
        if (mHttpService == null)
            return 0;
        
        while (mHttpService.isReady() == false)
        {
        	// waiting
        }
        
        return mHttpService.getPort();
    }

    protected void hideLoadingScreen()
    {
        findViewById(R.id.grp_loading_screen).setVisibility(View.GONE);
    }

    /**
     * Order matters: mContentsLoaded is cleared before showLoadingScreen, which shows the splash
     * only while content is not loaded. The cache is cleared before the page is loaded.
     */
    public void loadContents( String name )
    {
        if (mWebView == null)
            return;
            
        mContentsLoaded = false;
        
        showLoadingScreen();
            
        mContentsName = name;
        
        mWebView.clearCache(true);
        mWebView.loadUrl(getContentPath(name));
        
    }

    /**
     * Default back behaviour closes the activity; subclasses override it.
     */
    protected void onClickBack()
    {
        finish();
    }
    
    @Override
    public void onContentStatusChanged(ContentsStatusEvent event)
    {
    	// move the method call to handler
    	Message message = new Message();
        message.what = event.getType();
        message.obj = event;
    	mhandlerContentStatusChanged.sendMessage(message);
    }
    
    private Handler mhandlerContentStatusChanged = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{	
			ContentsStatusEvent event = (ContentsStatusEvent) msg.obj;
			MethodParamArray arrayData = null;
			
			// The data is parsed as a parameter array only when it is a JSONArray; any failure
			// leaves arrayData null, and only the platform-screen cases use it.
			try 
			{
				arrayData = new MethodParamArray((JSONArray) event.getData());
			} 
			catch (Exception e) 
			{
			}	
			
	        switch (event.getType())
	        {
	        case ContentsStatusEvent.CONTENTS_FULLSCREEN_ON:
	            onContentsFullscreenModeChanged(true);
	            break;
	        case ContentsStatusEvent.CONTENTS_FULLSCREEN_OFF:
	            onContentsFullscreenModeChanged(false);
	            break;
	        case ContentsStatusEvent.CONTENTS_FINISHED:
	            onContentsFinished(event);
	            break;
	        case ContentsStatusEvent.CONTENTS_LOADED:
	            onContentsLoaded(event);
	            break;
	        case ContentsStatusEvent.GAME_OVER:
	            onGameover(event);
	            break;
	        case ContentsStatusEvent.ANDROID_BACK_BUTTON:
	            onClickBack();
	            break;
	        case ContentsStatusEvent.POST_ON_FACEBOOK:
	            onPostOnFacebook(event);
	            break;
	                 
	        // Here the data is a JavaScript function name; a null or empty name turns forwarding
	        // off.
	        case ContentsStatusEvent.SET_INPUT_EVENT_LISTENER:
	        	setInputEventListener((String)event.getData());
	            break;
	        case ContentsStatusEvent.SET_YGPF_EVENT_LISTENER:
	        	 setYGPlatformEventListener((String)event.getData());
	            break;
	            
	            
	        case ContentsStatusEvent.FEEDS_SHOW:
	        	onShowPlatformScreen(ContentsStatusEvent.PF_FEEDS, true, arrayData);
	        	break;
	        	
	        case ContentsStatusEvent.FEEDS_HIDE:
	        	onShowPlatformScreen(ContentsStatusEvent.PF_FEEDS, false, arrayData);
	        	break;
	        	
	        case ContentsStatusEvent.LEADERBOARD_SHOW:
	        	onShowPlatformScreen(ContentsStatusEvent.PF_LEADERBOARD, true, arrayData);
	        	break;
	        	
	        case ContentsStatusEvent.NEW_USER_FLOW_SHOW:
	        	onShowPlatformScreen(ContentsStatusEvent.PF_NEW_USER_FLOW, true, arrayData);
	        	break;
	        	
	        case ContentsStatusEvent.FEEDBACK_SHOW:
	        	onShowPlatformScreen(ContentsStatusEvent.PF_FEEDBACK, true, arrayData);
	        	break;
	        	
	        default:
	            break;
	        }
		}
	};
	
	
	
    protected void onContentsFinished(ContentsStatusEvent event) {
        mContentsLoaded = false;
    }
    
    
    protected void onContentsFullscreenModeChanged(boolean value)
    {
    }
    
    
    protected void onContentsLoaded(ContentsStatusEvent event) {
        mContentsLoaded = true;
        
        hideLoadingScreen();
    }
    
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        
        // requestWindowFeature must come before setContentView, which init calls.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        init();
    }
    
    @Override
    protected void onDestroy()
    {
        // Releases the page and stops the HTTP service task along with the activity.
        if (mWebView != null) {
            mWebView.clearView();
            mWebView = null;
        }
        
        if (mHttpService != null)
        {
            mHttpService.stopTask();
            mHttpService = null;
        }
        
        super.onDestroy();
    }

    protected void onGameover(ContentsStatusEvent event) {
    }
    
    protected void onPostOnFacebook(ContentsStatusEvent event)
    {
    }
    
    @Override
    public void onReceivedEvent( YGPlatformEvent event )
    {
        raiseYGPlatformEvent(event.getType());           
    }
    
    protected void onShowPlatformScreen(int type, boolean show, Object data){
    	
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Registering here and unregistering in onStop means platform events reach the page only
        // while the activity is started.
        YGApplication app = (YGApplication)getApplication();
        YGPlatformEventManager manager = app.getPFEventManager();
        if (manager != null)
            manager.registerListener(this);
    }
    
    @Override
    protected void onStop()
    {
        YGApplication app = (YGApplication)getApplication();
        YGPlatformEventManager manager = app.getPFEventManager();
        if (manager != null)
            manager.unregisterListener(this);
        
        super.onStop();
    }
    
    /**
     * Calls the page's callback with the event type as its single string argument; nothing happens
     * until the page sets a callback.
     */
    public void raiseYGPlatformEvent( int eventType ){
    	
    	if (mcallbackYGPFEvent != null)				
    	{
            String strUrl = "javascript:" + mcallbackYGPFEvent + "('" +  String.valueOf(eventType) + "')";
            mWebView.loadUrl(strUrl);					
    	}   
    }
    
    public void setInputEventListener(String str)
    {
    	if (mWebView == null)
    		return;
    	// An empty name removes both the touch listener and the callback, so back keys are no
    	// longer forwarded either.
    	if (str == null || str.length() == 0)
    	{
    		mWebView.setOnTouchListener(null);
    		mcallbackInputEvent = null;
    	}
    	else
    	{
    		// compute the viewport offset and conversion ratio for touch coordinates
    		resetConversionParameters();
    		
    		mWebView.setOnTouchListener(mlistenerOnTouch);
    		mcallbackInputEvent = str;
    	}
    }

    /**
     * Hook called before the layout is inflated; it is empty by default.
     */
    protected void setLayoutResourceIds()
    {
    }
    
public void setYGPlatformEventListener(String str)
{
	if (str == null || str.length() == 0)
	{
		mcallbackYGPFEvent = null;
	}
	else
	{
		
		mcallbackYGPFEvent = str;
	}
}
    
    
    protected void showLoadingScreen()
    {
        // Shows the splash only when it is enabled and the content is not yet loaded;
        // onContentsLoaded hides it again.
        if (mUseLoadingSplash && mContentsLoaded == false) {
            findViewById(R.id.grp_loading_screen).setVisibility(View.VISIBLE);
        }
    }
}
