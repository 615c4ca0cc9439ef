/*
 * Hosts game content full screen, starts a bridge service whose port it saves to app state and to
 * the private file "yg_app", and relays content requests to overridable callbacks. Content status
 * events arrive through onContentStatusChanged, are posted to a Handler and handled on the
 * activity's thread, where a JSON parameter array is read and the event type picks a callback.
 * Replies go back on the DataOutputStream carried as the event source, framed as "ygpf", the app
 * id, then a JSON string. init must run in onCreate before super.onCreate so mAppId is set before
 * the service is built, and platform events are forwarded only between onStart and onStop, once
 * content has named a target stream.
 */
package com.telsatia.lib.app;

import air.airapp.AppEntry;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.telsatia.lib.R;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.manager.YGPlatformEventManager;
import com.telsatia.lib.service.YGLibraryBridgeService;
import com.telsatia.lib.widget.ContentsStatusEvent;
import com.telsatia.lib.widget.ContentsStatusListener;
import com.telsatia.lib.widget.YGPlatformEvent;
import com.telsatia.lib.widget.YGPlatformEventListener;
import com.telsatia.lib.widget.YGWebView;
import com.telsatia.lib.ws.model.MethodParamArray;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base activity meant for subclassing: setLayoutResourceIds, loadContents and the on* callbacks do
 * nothing or only finish here, and subclasses override them to react to content events.
 */
public class YGAIRAppActivity  extends AppEntry
		implements YGPlatformEventListener , ContentsStatusListener {

	// Default Contents Canvas Size.
	private static final float GAME_CONTENTS_X = 800.0f;
	/**
	 * Together with GAME_CONTENTS_X this gives the content aspect ratio 800/480 ≈ 1.667, against
	 * which the display ratio is compared to choose side or top/bottom margins.
	 */
	private static final float GAME_CONTENTS_Y = 480.0f;

	// Game Contents... Web Contents to Load.
	protected YGWebView mContentsView = null;

	// Name of GAME CONTENTS.
	protected String mContentsName = null;

	// Display... How Long will it take to wait until the game content
	// is loaded.
	private static long INTERVAL_FOR_TIMEOUT_LOADING_GAME = 30000;

	// How long will it take to wait for displaying the exiting application
	// message.
	private static long INTERVAL_FOR_EXITING_MESSAGE = 1500;

	// Resource ID about Loading Screen.
	protected int mLoadingScreenBG = R.layout.splash_screen;

	// Defninitions for Progress Dialog
	private final static int DLG_PROGRESS_LOAD_GAME = 1;
	/**
	 * These ids are shared by showDialog/dismissDialog and onCreateDialog, so both sides must use
	 * the same constant.
	 */
	private final static int DLG_PROGRESS_EXITING = 2;
	
	// Application ID
	private int mAppId = 0;
	
	//////////////////////////////////////////////////////////////////////////
	// Service for bridge APIs.
	private YGLibraryBridgeService mAPIBridgeService = null;

	// Return the object of service to access to Content.
	private final YGLibraryBridgeService getAPIBridgeService() {
		// Built lazily with the current mAppId; init sets mAppId just before calling this, so the
		// service gets the application's id rather than the default 0.
		if (mAPIBridgeService == null) {
			mAPIBridgeService = new YGLibraryBridgeService(this, mAppId);
		}
		return mAPIBridgeService;
	}
	//////////////////////////////////////////////////////////////////////////
	
	/**
	 * Public Constructor.
	 */
	public YGAIRAppActivity() {
		super();
	}

	/**
	 * Initialize Application.
	 */
	private void init() {
		
		// Set the layout resources id of this activity
		// Expect subclass to override this function.
		setLayoutResourceIds();
		
		// Regist ID of multi application.
		mAppId = ((YGApplication)getApplication()).getAppId();

	    // Get Bridge API Service.
		getAPIBridgeService();

		// Get the port number of Bridge APIs.
		int nPort = getAPIBridgePort();

		// A write failure is only logged; setAppState runs before the file is opened, so app state
		// may hold the port even when the file write fails.
		try {
			// Write port number to the app state and to a file.
			savePortNumber(nPort);
		}
		catch(IOException ioe) {
			Log.e("YGAIRAppActivity", "Fail to write the port number to files.");
		}
	}

	/**
	 * Try to exit application.
	 */
	private final Runnable exitingApp = new Runnable() {
		@Override
		public void run() {
			// Posted through mTimeoutHandler, so it runs on the activity's thread after the exit
			// message delay.
			onExitGame();
		}
	};

	/**
	 * Exit this application.
	 */
	private void onExitGame() {
		// dismissDialog needs a dialog already shown with this id; onTimeoutLoadingGame shows it
		// before posting exitingApp.
		dismissDialog(DLG_PROGRESS_EXITING);
		finish();
	}

	/**
	 * Created while the activity is constructed, so it is bound to that thread's looper and runs
	 * posted Runnables there.
	 */
	private Handler mTimeoutHandler = new Handler();
	
	/**
	 * run this when load game timeout
	 */
	private final Runnable timeoutLoadingTask = new Runnable() {
		@Override
		public void run() {
			onTimeoutLoadingGame();
		}
	};
	
	/**
	 * Callback : Failed to load game.
	 */
	private void onTimeoutLoadingGame() {

		// ダイアログ表示
		showDialog(DLG_PROGRESS_EXITING);

		// INTERVAL_FOR_EXITING_MESSAGE の間、終了メッセージを出すために、ハンドラーを使用。
		mTimeoutHandler.postDelayed( exitingApp, INTERVAL_FOR_EXITING_MESSAGE );
	}

	/**
	 * クリックイベントハンドリング用callback名
	 */
	private String mcallbackInputEvent = null;

	/**
	 * Touch Event Listener
	 */
	private View.OnTouchListener mlistenerOnTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// Only ACTION_DOWN is forwarded; every other action returns false untouched.
			if( event.getAction() != MotionEvent.ACTION_DOWN)
				return false;

			// 画面サイズに合わせた座標変換を実行し、
			// 設定されたcallback名で、JavaScriptを実行する。
			String _evtinfo = 
					String.valueOf(event.getAction()) +
					"," + String.valueOf((event.getX()-mConvOffsetX)*mConvRatio) +
					"," + String.valueOf((event.getY()-mConvOffsetY)*mConvRatio);
			
			// Example on a 1280x720 display: ratio 0.6667, offsetX 40, so a touch at (640,360)
			// becomes "0,400.0,240.0", the centre of the 800x480 content, and the URL becomes
			// callback('0,400.0,240.0') with the callback name inserted verbatim.
			String _jsUrl = 
					"javascript:" + mcallbackInputEvent + "('" + _evtinfo + "')";
			
			mContentsView.loadUrl( _jsUrl );
			
			// Returning false leaves the event unconsumed, so the web view still gets its normal
			// touch handling.
			return false;
		}
	};

	// Parameters for conversion of Screen Size
	float	mConvRatio=0.0f;
	/**
	 * Offsets are in display pixels and are subtracted before scaling by mConvRatio, which maps
	 * display pixels to content units.
	 */
	float	mConvOffsetX=0.0f;
	float	mConvOffsetY=0.0f;
	
	/**
	 * Fits the 800x480 content inside the display while keeping its aspect, and stores the scale
	 * and the centring margin that onTouch uses to map touches back.
	 */
	private void resetConversionParameters()
	{
		DisplayMetrics	_metrics = new DisplayMetrics();    
		getWindowManager().getDefaultDisplay().getMetrics( _metrics );

		float	_dispheight = (float)_metrics.heightPixels;
		float	_dispwidth = (float)_metrics.widthPixels;

		// A wider display is limited by height, so the margins fall left and right; otherwise they
		// fall top and bottom.
		if( (_dispwidth/_dispheight) > 
			(GAME_CONTENTS_X/GAME_CONTENTS_Y) )
		{	// 画面の端までフォームがなく、左右に余白があり場合					
			mConvRatio = GAME_CONTENTS_Y/_dispheight;
			// Example 1280x720: ratio = 480/720 = 0.6667, content width on screen = 800/0.6667 =
			// 1200, margin = (1280-1200)/2 = 40.
			mConvOffsetX = ((_dispwidth)-(GAME_CONTENTS_X/mConvRatio))/2.0f;
			mConvOffsetY = 0;
		}
		else
		{	// 上下に余白がある場合
			mConvRatio = GAME_CONTENTS_X/_dispwidth;
			// Example 800x600: 1.333 is not above 1.667, so ratio = 800/800 = 1 and offsetY =
			// (600-480)/2 = 60.
			mConvOffsetY = ((_dispheight)-(GAME_CONTENTS_Y/mConvRatio))/2.0f;
			mConvOffsetX = 0;
		}
	}

	/**
	 * Input Event Listener.
	 */
	public void setInputEventListener(String _callback) {

		// A null or empty name detaches the touch listener and clears the callback name, which
		// switches forwarding off.
		if(_callback == null || _callback.length() == 0) {
			mContentsView.setOnTouchListener(null);
			mcallbackInputEvent = null;
			return;
		}
		
		// Recomputed each time a callback is set, so the mapping uses the display metrics current
		// at that moment.
		resetConversionParameters();
		
		mContentsView.setOnTouchListener(mlistenerOnTouch);

		mcallbackInputEvent = _callback;
	}

	/**
	* If you wish to change the path of contenst, you can override this function. 
	*/
	protected String getContentPath(String contentsname) {
		// Builds "root/start_page" from the app_data table. For each part it first tries the tag
		// ending in ".save" and then the plain tag, taking the row with the latest
		// modifieded_time.
		SQLiteDatabase db = ((YGApplication)getApplication()).getReadableDatabase();

		String	tagname;
		String root_path = null, start_page = null;
		Cursor	c = null;

		// For contentsname "game1" this looks up "game1.root.save", then "game1.root" if nothing
		// is found.
		tagname = contentsname + "." + "root" + ".save";
		c = db.query("app_data", null, 
			"tag=?", new String[]{ tagname }, null, null, "modifieded_time DESC");
		if( c != null ) {
			if( c.moveToFirst() )
				root_path = 
					c.getString(c.getColumnIndex("value"));
			c.close();
		}
		if( root_path == null ) {
			tagname = contentsname + "." + "root";
			c = db.query("app_data", null, 
				"tag=?", new String[]{ tagname }, null, null, "modifieded_time DESC");
			if( c != null ) {
				if( c.moveToFirst() )
					root_path = 
						c.getString(c.getColumnIndex("value"));
				c.close();
			}
		}

		tagname = contentsname + "." + "start_page" + ".save";
		c = db.query("app_data", null, 
			"tag=?", new String[]{ tagname }, null, null, "modifieded_time DESC");
		if( c != null ) {
			if( c.moveToFirst() )
				start_page = 
					c.getString(c.getColumnIndex("value"));
			c.close();
		}
		if( start_page == null ) {
			tagname = contentsname + "." + "start_page";
			c = db.query("app_data", null, 
				"tag=?", new String[]{ tagname }, null, null, "modifieded_time DESC");
			if( c != null ) {
				if( c.moveToFirst() )
					start_page = 
						c.getString(c.getColumnIndex("value"));
				c.close();
			}
		}
		
		// A part found under neither tag is null, and string concatenation writes it as "null",
		// e.g. "null/index.html".
		return root_path + "/" + start_page;
	}

	/**
	 * Wrapper function : To return the port number running in service. 
	 */
	public int getAPIBridgePort() {
		// Stays 0 when no service exists after the lazy creation attempt.
		int nRet = 0;

		if (mAPIBridgeService == null) {
			getAPIBridgeService();
		}
		
		if (mAPIBridgeService != null) {
			// Wait until the service is ready.
			while( ! mAPIBridgeService.isReady()) { }
			nRet = mAPIBridgeService.getPort();
		}
		return nRet;
	}
	
	/**
	 * Return the NAME of contents.
	 */
	public final String getContentsName() {
		return mContentsName;
	}

	//--------------------------------------------------------------------------
	// Overrides
	//--------------------------------------------------------------------------

	/**
	 * Callback of ContentsView : Content was loaded to the web view.
	 */
	protected void onContentsLoaded(ContentsStatusEvent evt) {
		// Do nothing here.
	}

	/**
	 * Callback of ContentsView : Content has emitted the end-tag event.
	 */
	protected void onContentsFinished(ContentsStatusEvent evt) {
		finish();
	}
	
	/**
	 * Callback of ContentsView : Game has emitted game over event.
	 */
	protected void onGameover(ContentsStatusEvent evt) {
		// Do nothing in general.
		// Override here when you should process the game over event.
	}
	
	/**
	 * Callback of ContentsView : User pushed back key.
	 */
	protected void onClickBack() {
		// Do nothing here.
		// Override here when you should process the back key's click.
	}

	/**
	 * Callback : App can detect whether platform screen is shown or not.
	 */
	protected void onShowPlatformScreen(int nScreen, boolean bshow, Object data) {
		// Override here when you should process this event.
	}

	/**
	 * Callback : App can receive the broadcast of platform events.
	 */
	public void onReceivedEvent(YGPlatformEvent evt) {
		// Only the event type is forwarded; any other event data is not sent.
		raiseYGPlatformEvent(evt.getType());
	}

	/**
	 * Raise the event to native AIR SWF using the socket.
	 */
	public void raiseYGPlatformEvent(int nEventCode) {
		// Events are dropped until content has registered a stream through
		// SET_YGPF_EVENT_LISTENER.
		if(mwriterYGPFEvent == null) return;

		String strRet = "{}";
		JSONObject jsonRet = new JSONObject();
		try {
			// The event code is sent as a string under "return_data", the same key the request
			// replies use.
			jsonRet.put("return_data", String.valueOf(nEventCode));
			strRet = jsonRet.toString();
		}
		catch(JSONException jsone) {	// Don't process anytime !!
			strRet = "{}";
		}

		try {
			// Same framing as sendBackDataViaSocket: marker bytes, app id, then the JSON text.
			mwriterYGPFEvent.write("ygpf".getBytes());
			mwriterYGPFEvent.writeInt(mAppId);
			mwriterYGPFEvent.writeUTF(strRet);
			mwriterYGPFEvent.flush();
		}
		catch(IOException ioe) {}		// Don't process anytime !!
	}

	/**
	 * Save the port number to files.
	 */
	private void savePortNumber(int nPortNum) throws IOException {
		((YGApplication)getApplication()).setAppState("air.bridge.port", String.valueOf(nPortNum));
		
		// Write port number to file.
		FileOutputStream fos = null;
		// The port is published twice: under the app state key "air.bridge.port" and in the
		// private file "yg_app", which onDestroy deletes.
		BufferedWriter pw = null;
		try {
			fos = openFileOutput("yg_app", MODE_PRIVATE);
			pw = new BufferedWriter(new OutputStreamWriter(fos));
			pw.write(String.valueOf(nPortNum));
			pw.flush();
	      }
	      finally {
	      	// Close the streams.
	      	fos.close();
	    	  pw.close();
	      }
   	}

	/**
	 * Load this contents specified with the name.
	 */
	public void loadContents(String name) {
		// Do nothing in the base class.
		// Please override this function when necessary.
	}
	
	/**
	 * Dispatches the content status events on the UI thread.
	 */
    private Handler mhandlerContentStatusChanged
		= new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		// The event source is the reply stream of the requesting client, and the data is
    		// expected to be a JSONArray of named parameters.
    		ContentsStatusEvent	data_evt = (ContentsStatusEvent)msg.obj;
    		DataOutputStream dos = (DataOutputStream)data_evt.getSource();
    		MethodParamArray ary = null;
			try {
				// A failed cast or parse leaves ary null, so the cases that read parameters break
				// out early instead of throwing.
				ary = new MethodParamArray((JSONArray)data_evt.getData());
			}
			catch(Exception e) {
				// Empty because of doing nothing.
			}
    		
    		switch(data_evt.getType()) {
			// Content loaded
    			case	ContentsStatusEvent.CONTENTS_LOADED:
    				onContentsLoaded(data_evt);
    				break;
			// Back key
    			case	ContentsStatusEvent.ANDROID_BACK_BUTTON:
    				onClickBack();
    				break;
			// Game over with scores
    			case	ContentsStatusEvent.GAME_OVER:
    				// A game over is passed on only with a non-empty "scores" value, wrapped in a
    				// new event that keeps the source and type and carries "GAME_OVERED" and the
    				// scores string.
    				if(ary == null) break;
    				String scores = ary.get("scores");  
    				if ( scores != null && scores.length() > 0 ){
    					ContentsStatusEvent _evt = new ContentsStatusEvent(
    							data_evt.getSource(),
    							data_evt.getType(),
    							"GAME_OVERED",
    							scores);
    						onGameover(_evt);
    				}
    				break;
			// Content finished
    			case	ContentsStatusEvent.CONTENTS_FINISHED:
    				onContentsFinished(data_evt);
    				break;
			// Platform screens
    			case	ContentsStatusEvent.FEEDS_SHOW:
    				// Show/hide cases map onto onShowPlatformScreen with a PF_ screen id, a
    				// visibility flag and the parsed parameters, which may be null.
    				onShowPlatformScreen(ContentsStatusEvent.PF_FEEDS, true, ary);
    				break;
    			case	ContentsStatusEvent.FEEDS_HIDE:
    				onShowPlatformScreen(ContentsStatusEvent.PF_FEEDS, false, ary);
    				break;
    			case	ContentsStatusEvent.LEADERBOARD_SHOW:
    				onShowPlatformScreen(ContentsStatusEvent.PF_LEADERBOARD, true, ary);
    				break;
			// Platform event listener registration
    			case	ContentsStatusEvent.SET_YGPF_EVENT_LISTENER:
    				if(ary == null) break;
    				String _callback = ary.get("callbackName");  
    				if ( _callback != null ) {
                            // The callback name itself is not stored: an empty name clears the
                            // platform event stream and any other name makes this request's stream
                            // the target for raiseYGPlatformEvent.
                            if(_callback.length() == 0)
                            	setYGPlatformEventListener(null);
                            else
                            	setYGPlatformEventListener(dos);
    				}
    				break;
			// Get application data
    			case	ContentsStatusEvent.GET_APP_DATA:
    				// onGetAppData and onSetAppData parse the event data again themselves, so a
    				// malformed array throws there rather than being skipped.
    				onGetAppData(data_evt);
    				break;
			// Set application data
    			case	ContentsStatusEvent.SET_APP_DATA:
    				onSetAppData(data_evt);
    				break;
			// Add log
    			case	ContentsStatusEvent.ADD_LOG:
    				if(ary == null) break;
    				String _tag = ary.get("tag");  
    				String _value = null; 
    				if ( _tag != null ) {
    					_value = ary.get("value");
    					// Logged with the current time; a missing "value" is passed on as null,
    					// while a missing "tag" skips the entry.
    					YGLogManager.getInstance().addLog(_tag, _value, System.currentTimeMillis());
    				}
    				break;
			// Facebook post
    			case	ContentsStatusEvent.POST_ON_FACEBOOK:
    				onPostOnFacebook(data_evt);
    				break;
			// Registered player query
    			case	ContentsStatusEvent.IS_REGISTERED:
    				onIsRegisteredPlayer(data_evt);
    				break;
			// Platform screens
    			case	ContentsStatusEvent.NEW_USER_FLOW_SHOW:
    				onShowPlatformScreen(ContentsStatusEvent.PF_NEW_USER_FLOW, true, ary);
    				break;
    			case	ContentsStatusEvent.FEEDBACK_SHOW:
    				onShowPlatformScreen(ContentsStatusEvent.PF_FEEDBACK, true, ary);
    				break;
    			default:
    				break;
      		} // end switch
        }
    };

	//--------------------------------------------------------------------------
	// Overrides
	//--------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// To make the window of this activity
		//   full screened window.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Keep the screen ON when game playing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// To hide the keyboard.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// To disable the window title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Initialize application.
		init();

		// Window flags and requestWindowFeature are set, and init is run, before AppEntry's
		// onCreate; requestWindowFeature must precede any content being set, and init fixes mAppId
		// and the bridge port first.
		super.onCreate(savedInstanceState);
	}

	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {

        	// Popup Dialog for Loading a game.
            case DLG_PROGRESS_LOAD_GAME:
            	dialog = new Dialog(this, R.style.Theme_PopupDialog);
                // mLoadingScreenBG may be replaced by a subclass in setLayoutResourceIds, and that
                // layout must contain a TextView with id tv_message, since the cast result is used
                // without a check.
                dialog.setContentView(mLoadingScreenBG);

                TextView tv_progressmsg = 
            		(TextView)dialog.findViewById(R.id.tv_message);
                tv_progressmsg.setText(getResources().getString(R.string.msg_in_progress_load_game));
                break;

            // Popup Dialog for exiting this application forcibly.
            case DLG_PROGRESS_EXITING:
            	// Indeterminate progress, shown while exitingApp waits before finishing.
            	dialog = new ProgressDialog(this);
            	((ProgressDialog)dialog).setMessage(getResources().getString(R.string.msg_in_progress_exiting_app_with_trouble));
                ((ProgressDialog)dialog).setIndeterminate(true);
                break;
            	
            default:
        }
        // Unknown ids return null, which Android treats as no dialog.
        return dialog;
    }

	@Override
	public void onPause() {
		// Content is paused and keep-screen-on is cleared while the activity is not in front.
		if(mContentsView != null) mContentsView.onPauseView();

		// Keep the screen OFF when game playing.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Keep the screen ON when game playing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Resumed after super.onResume so the view restarts only once the activity is active
		// again.
		if(mContentsView != null) mContentsView.onResumeView();
	}
	
	@Override
    public void onStart() {
        super.onStart();
        YGPlatformEventManager pfEventManager = ((YGApplication)getApplication()).getPFEventManager();
        if (pfEventManager != null) {
               // Registered only while visible; onStop unregisters, so onReceivedEvent fires only
               // between onStart and onStop.
               pfEventManager.registerListener(this);
        }
    }

	@Override
    public void onStop() {
        YGPlatformEventManager pfEventManager = ((YGApplication)getApplication()).getPFEventManager();
        if (pfEventManager != null) {
               pfEventManager.unregisterListener(this);
        }
        super.onStop();
    }

	@Override
	public void onDestroy() {
		// The port file is deleted only when a service exists; stopTask is called before the
		// reference is dropped.
		if (mAPIBridgeService != null) {
			mAPIBridgeService.stopTask();
			mAPIBridgeService = null;
			
			// Delete Port file.
			deleteFile("yg_app");
		}
		super.onDestroy();
	}

	/**
	 * Set the resource id of this app activity.
	 * Expect that the subclass will override this function.
	 */
	protected void setLayoutResourceIds() {
		// In the base class of activity, do nothing here.
	}

	/**
	 * Callback : ContentsManager needs to get an application data.
	 */
	protected void onGetAppData(ContentsStatusEvent evt) {

		// The event source is the stream that receives the reply.
		DataOutputStream dos = (DataOutputStream)evt.getSource();
		MethodParamArray ary = new MethodParamArray((JSONArray)evt.getData());

		String _key = ary.get("key");  
		// A missing key sends no reply at all, so the client gets nothing for this request.
		if(_key == null) return;

		String _value = ((YGApplication)getApplicationContext()).getAppState(_key);
		// An unknown key replies with an empty string, so "missing" and "empty" look the same to
		// the client.
		if(_value == null) _value = "";

		String strRet = "{}";
		JSONObject jsonRet = new JSONObject();
		try {
			jsonRet.put("return_data", _value);
			strRet = jsonRet.toString();
		}
		catch(JSONException jsone) {	// Don't process anytime !!
			strRet = "{}";
		}

		// Return the data to the socket opened by client.
		sendBackDataViaSocket(dos, strRet);
	}

	/**
	 * Callback : ContentsManager needs to set an application data.
	 */
	protected void onSetAppData(ContentsStatusEvent evt) {

		MethodParamArray ary = new MethodParamArray((JSONArray)evt.getData());

		String _key = ary.get("key");  
		String _value = ary.get("value");  

		// Both key and value are required; if either is missing nothing is stored and nothing is
		// replied.
		if(_key == null || _value == null) return;
		((YGApplication)getApplicationContext()).setAppState(_key, _value);
	}
	
	/**
	 * Callback : ContentsManager needs to know that the user has been registered or not.
	 */
	protected void onIsRegisteredPlayer(ContentsStatusEvent evt) {

		// Any registration level above REG_NONE counts as registered, and the reply carries "true"
		// or "false" as a string.
		boolean _isregistered = ((YGApplication)getApplicationContext()).isRegisteredPlayer() > YGApplication.REG_NONE;

		String strRet = "{}";
		JSONObject jsonRet = new JSONObject();
		try {
			jsonRet.put("return_data", String.valueOf(_isregistered));
			strRet = jsonRet.toString();
		}
		catch(JSONException jsone) {	// Don't process anytime !!
			strRet = "{}";
		}
		
		// Return the data to the socket opened by client.
	    sendBackDataViaSocket((DataOutputStream)evt.getSource(), strRet);
	}

	/**
	 * Callback : ContentsManager requests a post on Facebook.
	 */
	protected void onPostOnFacebook(ContentsStatusEvent evt) {
	}

	//--------------------------------------------------------------------------
	// YGPlatformEventListener's interface.
	//--------------------------------------------------------------------------

	/** Socket used by receiving platform events */
	private DataOutputStream mwriterYGPFEvent = null;
	
	/** Set the listener of YGPlatformEvent */
	public void setYGPlatformEventListener(DataOutputStream datastream) {
		// Passing null turns off forwarding in raiseYGPlatformEvent.
		mwriterYGPFEvent = datastream;
	}

	/** Return the response data to the socket */
	protected void sendBackDataViaSocket(DataOutputStream datastream,
			String strRet) {
		// Null stream or payload sends nothing.
		if(datastream == null || strRet == null) return;

		try {
			// Frame layout: "ygpf" in the platform default charset, a 4-byte big-endian app id,
			// then writeUTF's 2-byte length and modified UTF-8 text. Write errors are swallowed,
			// so the caller is never told a reply was lost.
			datastream.write("ygpf".getBytes());
			datastream.writeInt(mAppId);
			datastream.writeUTF(strRet);
			datastream.flush();
		}
		catch(IOException ioe) {}		// Don't process anytime !!
	}
	
	@Override
	public void onContentStatusChanged(ContentsStatusEvent evt) {
		// May be called off the activity's thread; posting to mhandlerContentStatusChanged moves
		// all callbacks onto the handler's looper thread, and what mirrors the event type.
		Message msg = new Message();
		msg.what = evt.getType();
		msg.obj = evt;
		mhandlerContentStatusChanged.sendMessage(msg);
	}
	
	/**
	 * Callback : フルスクリーンモードの状態の変化 
	 */
	protected void onContentsFullscreenModeChanged(boolean status){
		// Do nothing in the base class.
		// Please override this function when necessary.
	}

}
