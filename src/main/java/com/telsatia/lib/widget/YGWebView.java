/*
 * WebView with JavaScript and plugins on, a transparent background and a YGJSLibrary exposed to
 * pages as YGJsLib. Link clicks never navigate in place: mailto links open a send intent with a
 * subject added, and all other links open an ACTION_VIEW intent. loadUrl rewrites bundled_assets
 * paths to the local HTTP service on the activity's port, and scheme-less paths to files under the
 * app's data directory. The remaining public methods read or write application state, logs and the
 * request factory through YGApplication. The context must be a YGLocalWebActivity that is also a
 * ContentsStatusListener.
 */
package com.telsatia.lib.widget;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telsatia.lib.R;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.app.YGLocalWebActivity;
import com.telsatia.lib.js.YGJSLibrary;
import com.telsatia.lib.manager.YGLogManager;
import com.telsatia.lib.model.Player;
import com.telsatia.lib.ws.request.WSRequestFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class YGWebView extends WebView {
	
	protected static final String LOCAL_HTTP_SERVICE_HOST = "http://127.0.0.1";
	protected static final String YG_BUNDLED_ASSETS_PATH = "bundled_assets";
	protected static final String YG_JS_LIB = "YGJsLib";
	
	private Context mContext;
	private YGJSLibrary mjsHandler = null;

	public YGWebView(Context context) {
		super(context);
		
		mContext = context;
		initView();
	}

	public YGWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
		initView();
	}

	public YGWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		mContext = context;
		initView();
	}
	
	/**
	 * Calls a public no-argument WebView method by name through reflection. Any failure, including
	 * the method being absent or throwing (wrapped in InvocationTargetException), is caught and
	 * ignored, so the call then has no effect.
	 */
	private void callHiddenWebViewMethod(String methodName)
	{
	    try {
	        Method method = WebView.class.getMethod(methodName);
	        method.invoke(this);
	    } catch (SecurityException e) {
	        // Security exception
	    } catch (NoSuchMethodException e) {
	        // No such method exception
	    } catch (IllegalArgumentException e) {
	        // Illegal Argument Exception
	    } catch (InvocationTargetException e) {
	        // Invocation Target Exception
	    } catch (IllegalAccessException e) {
	        // Illegal Access Exception
	    }
	}

	@SuppressWarnings("deprecation")
	private void initView()
	{
		// enable clearing of cache
		this.clearCache(true);
		
		// Colour 0 is fully transparent, so whatever is behind the view shows through.
		this.setBackgroundColor(0);
		this.getSettings().setPluginState(PluginState.ON);
		this.getSettings().setJavaScriptEnabled(true);
		this.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		
		// The context is cast to ContentsStatusListener, so a context that does not implement it
		// throws ClassCastException when the view is built.
		mjsHandler = new YGJSLibrary(this, (ContentsStatusListener) mContext);
		this.addJavascriptInterface(mjsHandler, YG_JS_LIB);
		
		this.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The subject joins with "&" if the link already has a query and with "?"
				// otherwise, so "mailto:x?cc=y" gains "&subject=" and "mailto:x" gains
				// "?subject=".
				if(url.startsWith("mailto:")) {
					YGApplication appModel = (YGApplication)mContext.getApplicationContext();
					Player player = appModel.getPlayer();
					String subject = String.format(appModel.getString(R.string.feedback_subject), player.getNickname());
					Intent feedbackIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url+(url.contains("?") ? "&" : "?")+"subject="+Uri.encode(subject)));
					mContext.startActivity(feedbackIntent);
					return true;
				}
				else {
					// Returning true keeps the WebView from loading the link itself. Direct
					// loadUrl calls do not pass through this method.
					Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					mContext.startActivity (browseIntent);
					return true;
				}
			}
		});
	}
	
	public void addLog(String log, String data) {				
		YGLogManager.getInstance().addLog(log, data, System.currentTimeMillis());
	}
	
	public String getAppState(String state) {
		YGApplication appModel = (YGApplication)mContext.getApplicationContext();
		return appModel.getAppState(state);
	}
	
	public Application getApplication()
	{
		return (YGApplication)mContext.getApplicationContext();
	}
	
	public WSRequestFactory getWSRequestFactory() {
		YGApplication appModel = (YGApplication)mContext.getApplicationContext();
		if(appModel==null) return null;
		else return appModel.getRequestFactory();
	}
	
	public boolean isRegisteredPlayer() {
		YGApplication appModel = (YGApplication)mContext.getApplicationContext();
		if(appModel==null) return false;
		else {
			long ret = appModel.isRegisteredPlayer();
			// Only a positive value counts as registered; zero or negative gives false.
			if(ret>0) return true;
			else return false;
		}
	}
	
	@Override
	public void loadUrl(String url)
	{
		String newUrl = url;
		// The context is cast to YGLocalWebActivity for the HTTP service port, so loadUrl needs
		// that activity.
		YGLocalWebActivity webActivity = (YGLocalWebActivity)mContext;
		YGApplication appModel = (YGApplication)webActivity.getApplicationContext();
		Uri uri = Uri.parse(url);
				
		if(url.startsWith( YG_BUNDLED_ASSETS_PATH)) {
			int servicePort = webActivity.getHttpServicePort();
			StringBuilder builder = new StringBuilder();
			builder.append(LOCAL_HTTP_SERVICE_HOST);
			builder.append(":");
			builder.append(servicePort);
			builder.append(url.substring(YG_BUNDLED_ASSETS_PATH.length()));
			newUrl = builder.toString();
		}
		else {
			if(uri!=null)
			{
				String scheme = uri.getScheme();
				if(scheme==null) {
					StringBuilder builder = new StringBuilder();
					builder.append("file:///data/data");
					builder.append("/");
					builder.append(appModel.getPackageName());
					builder.append("/");
					builder.append(url);
					newUrl = builder.toString();
				}
			}
		}
		super.loadUrl(newUrl);
	}
	
	public void onPauseView() {
		// Pauses the WebView through the reflective call; nothing happens if that call fails.
		callHiddenWebViewMethod("onPause");
	}
	
	public void onResumeView() {
		callHiddenWebViewMethod("onResume");
	}
	
	public void setAppState(String key, String value) {		
		YGApplication appModel = (YGApplication)mContext.getApplicationContext();
		appModel.setAppState(key, value);
	}
}
