/*
 * Keeps one process-wide Facebook login state and fans its outcome out to registered
 * YGAuthenticationListener objects. createInstance must run before getInstance is used, and
 * FBConnectDialogListener calls getInstance when a login ends. login skips the dialog when the
 * stored app token already carries the Facebook marker. Otherwise it opens the authorize dialog,
 * whose result comes back through authorizeCallback. The dialog listener then calls loginSuccess
 * or loginFailed, which notify every listener.
 */
package com.telsatia.lib.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.telsatia.lib.app.Preferences;
import com.telsatia.lib.app.YGApplication;
import com.telsatia.lib.js.YGAuthenticationListener;

import java.util.ArrayList;
import java.util.ListIterator;

public class FBSession {

    private final String FB_APP_ID = "YOUR_FACEBOOK_APP_ID";
    /**
     * A stored token counts as a Facebook login when it contains this marker anywhere.
     */
    private static final String KEY_FB_TOKEN = "|fb|";
    private static String[] PERMISSIONS = { "email",
        "read_stream",
        "publish_stream",
        "offline_access",
        "user_birthday",
        "user_location",
        "user_photos",
        "user_relationships",
        "user_relationship_details"};

    /**
     * Stays null until createInstance runs; a later createInstance replaces it, dropping its
     * listeners and its Facebook object.
     */
    private static FBSession instance = null;

    private AsyncFacebookRunner mAsyncRunner;
    private Preferences mPrefs;
    private Facebook mFacebook;

    ArrayList<YGAuthenticationListener> mListeners;

    public FBSession(Context context) {

        // The list is created before the null check, so it exists even on the failing path.
        mListeners = new ArrayList<YGAuthenticationListener>();

        if(context == null) {
            throw new IllegalArgumentException("The argument 'context' cannot be null");
        }
        
	    // The context must be the YGApplication itself, or this cast throws ClassCastException.
	    mPrefs = ((YGApplication) context).getPreferences();
	
	    mFacebook = null;
    }
    
    public static void createInstance(Context context) {
	   instance = new FBSession(context);
    }

    public static FBSession getInstance() {
        return instance;
    }

    public void addAuthListener(YGAuthenticationListener listener) {
        // Null and already-registered listeners are ignored; contains compares with equals, so
        // equal listeners count as duplicates.
        if(listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        // Activity results are only forwarded once login has created mFacebook; before that they
        // are dropped.
        if (mFacebook != null) {
            mFacebook.authorizeCallback(requestCode, resultCode, data);
        }
    }

    public boolean isConnected() {

        String token = mPrefs.getYoinkToken();

        // For example, a stored token "abc|fb|123" counts as connected, while "abc" or null does
        // not.
        if (token != null && token.indexOf(KEY_FB_TOKEN) >= 0) {
            return true;
        } else {
            return false;
        }
    }

    public void login(Activity context) {

        if (this.isConnected()) {
            return;
        }

        if(mFacebook == null) {
            // Created lazily and then reused, so authorizeCallback reaches the same object that
            // started the dialog.
            mFacebook = new Facebook(FB_APP_ID);
        }

        mFacebook.authorize(context, PERMISSIONS, new FBConnectDialogListener(context, mFacebook));
    }

    public void loginFailed(int status, String message) {
        ListIterator<YGAuthenticationListener> iterator;

        // Iterating over a clone lets a listener add or remove listeners from inside its callback
        // without a ConcurrentModificationException; such changes apply from the next notification
        // on.
        iterator = ((ArrayList<YGAuthenticationListener>) mListeners.clone()).listIterator();
        
        while(iterator.hasNext()) {
            YGAuthenticationListener listener = iterator.next();
            listener.loginFailed(status, message);
        }
    }
    
    public void loginSuccess(String session) {
        ListIterator<YGAuthenticationListener> iterator;

        iterator = ((ArrayList<YGAuthenticationListener>) mListeners.clone()).listIterator();
        
        while(iterator.hasNext()) {
            YGAuthenticationListener listener = iterator.next();
            listener.loginSucceeded(session);
        }
    }

    public void logout(Activity context) {
	
    }

    /**
     * Removal uses equals, so an equal listener that was added earlier is removed.
     */
    public void removeAuthListener(YGAuthenticationListener listener) {
        if(listener != null) {
            mListeners.remove(listener);
        }
    }
}
