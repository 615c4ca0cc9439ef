/*
 * Bridges page JavaScript in a YGWebView to native services. Script calls the public methods. Web
 * service calls build a WSRequest through the view's factory, store the request with the name of a
 * JavaScript callback in mRequestQueue, and submit it. The request later calls receivedResponse or
 * receivedError, which turn the result into JSON with a statusCode and call the named function
 * through loadUrl. Sign-in is tracked apart in mRegisterRequest and mcallbackRegister: it goes by
 * email, or the status listener is asked for a Facebook connect, whose outcome comes back through
 * the YGAuthenticationListener methods. The remaining methods turn script calls into
 * ContentsStatusEvent notifications and do nothing while no status listener is set.
 */
package com.telsatia.lib.js;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.telsatia.lib.widget.ContentsStatusEvent;
import com.telsatia.lib.widget.ContentsStatusListener;
import com.telsatia.lib.widget.YGWebView;
import com.telsatia.lib.ws.request.WSRequest;
import com.telsatia.lib.ws.response.WSResponseStringParser;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YGJSLibrary implements WSRequest.IWSRequestCallback, YGAuthenticationListener {

    public static final String  WS_USER_AUTHENTICATE            = "user/authenticate";
    public static final String  WS_USER_REGISTER                = "user/register";
    public static final String  WS_USER_GET_PROFILE             = "user/getProfile";
    public static final String  WS_USER_SET_PROFILE             = "user/setProfile";

    private YGWebView           mWebview;

    private ContentsStatusListener   mStatusListener          = null;
    /**
     * Maps each pending request to the JavaScript callback name that must get its reply; entries
     * are removed once answered through the queue path.
     */
    HashMap<WSRequest, String>  mRequestQueue;    
    /**
     * The one sign-in request in flight, whether by email or by Facebook token; a new sign-in
     * cancels the previous one.
     */
    WSRequest                   mRegisterRequest;
    /**
     * Callback name for the current sign-in, kept so the Facebook outcome, which arrives later
     * without a callback name, can still be answered.
     */
    String                      mcallbackRegister;

    public YGJSLibrary(YGWebView view) {
        this(view, null);
    }

    public YGJSLibrary(YGWebView view, ContentsStatusListener listener) {
        mWebview = view;
        mRequestQueue = new HashMap<WSRequest, String>();
        mRegisterRequest = null;
        mcallbackRegister = null;
        mStatusListener = listener;
    }

    @Override
    public void loginFailed(int status, String message) {
        // Reached from FBSession.loginFailed when this object is registered there;
        // FBConnectDialogListener always reports status 1002.
        onErrorFacebookConnect(status, message);
    }

    @Override
    public void loginSucceeded(String token) {
        onSuccessFacebookConnect(token);
    }

    // private methods
    private void authenticateUserWithEmail(String user, String password, boolean register) {

        // Only one sign-in may run; the old request is cancelled before it is replaced.
        if(mRegisterRequest != null) {
            mRegisterRequest.cancel();
        }

        mRegisterRequest = mWebview.getWSRequestFactory().createRequestAuthByEmail(this, user, password, register);
        if(mRegisterRequest != null) {
            // Queued under mcallbackRegister, so a non-null callback gets its reply through the
            // ordinary queue path of receivedResponse and receivedError.
            mRequestQueue.put(mRegisterRequest, mcallbackRegister);
            mRegisterRequest.submit();
        }
    }

    private void onErrorCallWS(String message, String callback) {
        invokeCallback(callback, message);
    }

    private void invokeCallback(String callback, String message) {
        // The script splits the dotted callback name and walks it from window, keeping the parent
        // object so the function runs with it as this. For example, "game.ui.done" ends with o =
        // window.game.ui and f = window.game.ui.done, then calls f.call(o, message).
        // JSONObject.quote turns both values into JavaScript string literals.
        String url = "javascript:(function(n,a){var o=window,f=window,p=n.split('.');"
                + "for(var i=0;i<p.length;i++){o=f;f=f[p[i]];}f.call(o,a);})("
                + JSONObject.quote(callback) + "," + JSONObject.quote(message) + ")";
        mWebview.loadUrl(url);
    }

    private void onErrorFacebookConnect(int statusCode, String message) {
        JSONObject json = new JSONObject();

        // The error is sent on with whatever fields were set even if put fails.
        try {
            json.put("statusCode", statusCode);
            json.put("message", message);
        } catch (JSONException e) {
        }

        // With a Facebook failure the reply looks like {"statusCode":1002,"message":"..."} and
        // goes to the callback saved by authenticateUser or registerUser.
        onErrorCallWS(json.toString(), mcallbackRegister);
    }

    private void onFacebookConnectRequired() {
        if(mStatusListener != null) {
            // Passes this object as event data so the listener can start the Facebook login
            // itself.
            ContentsStatusEvent event = new ContentsStatusEvent(mWebview, ContentsStatusEvent.FACEBOOK_CONNECT_REQUIRED, "", this);
            mStatusListener.onContentStatusChanged(event);
        }
    }

    private void onSuccessCallWS(String message, String callback) {
        invokeCallback(callback, message);
    }

    private void onSuccessFacebookConnect(String token) {

        if(mRegisterRequest != null) {
            mRegisterRequest.cancel();
        }

        // The Facebook access token replaces the email and password; the reply is handled like an
        // email sign-in.
        mRegisterRequest = mWebview.getWSRequestFactory().createRequestAuthByFB(this, token);
        if(mRegisterRequest != null) {
            mRequestQueue.put(mRegisterRequest, mcallbackRegister);
            mRegisterRequest.submit();
        }
    }

    // methods for JS
    public void addLog(String tag, String message) {
        mWebview.addLog(tag, message);
    }

    public void authenticateUser(String email, String password, String callback) {

        // Saved first, so the reply from either path can find it.
        mcallbackRegister = callback;

        // A missing or empty email does not go to the server; it asks the host to start a Facebook
        // connect.
        if(email == null || email.length() == 0) {
            onFacebookConnectRequired();
        } else {
            authenticateUserWithEmail(email, password, false);
        }
    }

    public boolean callWebService(String module, String method, String params, String callback) {

        // The string parser is used for every generic call, regardless of module or action.
        WSRequest request = mWebview.getWSRequestFactory().createRequest(
                this,
                new WSResponseStringParser());

        request.setService(module);
        request.setAction(method);

        // params is a JSON string handed to the request as is; a null value sends no extra
        // parameters.
        if(params != null) {
            request.addParamWithJSON(params);
        }

        // A null callback is stored too, but its reply is then dropped unless the request is
        // mRegisterRequest.
        mRequestQueue.put(request, callback);
            
        request.submit();

        // Returns true even though the request has only been submitted, not answered.
        return true;
    }

    public void contentsFinished(String json) {
        if(mStatusListener != null) {
            ContentsStatusEvent event = new ContentsStatusEvent(mWebview, ContentsStatusEvent.CONTENTS_FINISHED, "CONTENTS_FINISHED", json);
            mStatusListener.onContentStatusChanged(event);
        }
    }

    public void contentsLoaded() {
        if(mStatusListener != null) {
            ContentsStatusEvent event = new ContentsStatusEvent(mWebview, ContentsStatusEvent.CONTENTS_LOADED, "CONTENTS_LOADED");
            mStatusListener.onContentStatusChanged(event);
        }
    }

    public void flashFullScreenOff() {
        if(mStatusListener != null) {
            ContentsStatusEvent event = new ContentsStatusEvent(mWebview, ContentsStatusEvent.CONTENTS_FULLSCREEN_OFF, "CONTENTS_FULLSCREEN_OFF");
            mStatusListener.onContentStatusChanged(event);
        }
    }

    public void flashFullScreenOn() {
        if(mStatusListener != null) {
            ContentsStatusEvent event = new ContentsStatusEvent(mWebview, ContentsStatusEvent.CONTENTS_FULLSCREEN_ON, "CONTENTS_FULLSCREEN_ON");
            mStatusListener.onContentStatusChanged(event);
        }
    }

    public void gameOvered(String resultJson) {
        if(mStatusListener != null) {
            ContentsStatusEvent event = new ContentsStatusEvent(mWebview, ContentsStatusEvent.GAME_OVER, "GAME_OVER", resultJson);
            mStatusListener.onContentStatusChanged(event);
        }
    }

    public String getAppData(String key) {
        return mWebview.getAppState(key);
    }

    public void getUserProfile(int uid, String callback) {

        WSRequest request = mWebview.getWSRequestFactory().createRequestGetUserProfile(this, uid);
        if(request != null) {
            mRequestQueue.put(request, callback);
            request.submit();
        }
    }

    public void hideFeeds() {
        if(mStatusListener != null) {
            ContentsStatusEvent event = new ContentsStatusEvent(mWebview, ContentsStatusEvent.FEEDS_HIDE, "FEEDS_HIDE");
            mStatusListener.onContentStatusChanged(event);
        }
    }

    public boolean isRegisteredPlayer() {
        return mWebview.isRegisteredPlayer();
    }

    public void playSound(String url) {
        // Only URLs ending in ".wav" are played; any other URL is ignored.
        if (url.endsWith(".wav")) {
            MediaPlayer mp = new MediaPlayer();

            if (url.startsWith("file:///android_asset/")) {
                try {
                    url = url.substring(22);
                    AssetFileDescriptor afd = mWebview.getApplication().getAssets().openFd(url);
                    // An asset can sit inside the APK file, so the player is given the descriptor
                    // with the asset's start offset and length instead of a path.
                    long offset = afd.getStartOffset();
                    long length = afd.getLength();
                    mp.setDataSource(afd.getFileDescriptor(), offset, length);
                    afd.close();
                    mp.prepare();
                } catch (IOException e) {
                }
            } else {
                try {
                    mp.setDataSource(url);
                    // prepare blocks until the source is ready, so a remote URL holds up the
                    // calling thread.
                    mp.prepare();
                } catch (IllegalArgumentException | IllegalStateException | IOException e) {
                }
            }

            // the player is let go once the sound has played
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
        }
    }

    public void postMessageOnFacebook(String message, String callback) {
        WSRequest request = mWebview.getWSRequestFactory()
                .createRequestPostMessageOnFacebook(this, 0, message);
        if (request != null) {
            mRequestQueue.put(request, callback);
            request.submit();
        }
    }

    public void receivedError(WSRequest request) {
        // A request that was never queued, or was queued with a null callback, gives null here and
        // goes to the sign-in branch.
        String cb = mRequestQueue.get(request);

        if(cb != null) {
            int statusCode;

            JSONObject json = null;

            statusCode = request.getResultStatusCode();

            // For status 600 the body is read as a JSON object; its "error.code" is moved to
            // statusCode plus 10000, so code 42 becomes statusCode 10042 with the other error
            // fields kept. With no "error" object the statusCode is 19999.
            if(statusCode == 600) {

                try {
                    JSONObject result = new JSONObject((String) request.getResult());
                    JSONObject error = result.optJSONObject("error");

                    if(error != null) {
                        json = error;
                        int code = json.getInt("code");
                        json.put("statusCode", code + 10000);
                        json.remove("code");
                    } else {
                        json = new JSONObject();
                        json.put("statusCode", 19999);
                    }

                } catch (JSONException e) {

                }
            } else {
                // Any other status is passed on as is with a fixed "Server error" message, for
                // example {"statusCode":500,"message":"Server error"}.
                json = new JSONObject();
    
                try {
                    json.put("statusCode", statusCode);
                    json.put("message", "Server error");
                } catch (JSONException e) {
                }
            }

            onErrorCallWS(json.toString(), cb);

            // Removed only after the callback runs, so each request is answered once.
            mRequestQueue.remove(request);

        } else {
            // Only the current sign-in request is answered here; any other unqueued request is
            // silently dropped.
            if(request == mRegisterRequest) {
                int statusCode;
                JSONObject json = null;

                statusCode = request.getResultStatusCode();

                if(statusCode == 600) {
                    try {
                        JSONObject result = new JSONObject((String) request.getResult());
                        JSONObject error = result.optJSONObject("error");

                        if(error != null) {
                            json = error;
                            int code = json.getInt("code");
                            json.put("statusCode", code + 10000);
                            json.remove("code");
                        } else {
                            json = new JSONObject();
                            json.put("statusCode", 19999);
                        }

                    } catch (JSONException e) {

                    }
                } else {
                    json = new JSONObject();

                    try {
                        json.put("statusCode", statusCode);
                        json.put("message", "Server error");
                    } catch (JSONException e) {
                    }
                }

                // Uses whatever callback is saved now, then clears the sign-in state so a later
                // reply cannot reach it again.
                onErrorCallWS(json.toString(), mcallbackRegister);
                mRegisterRequest = null;
                mcallbackRegister = null;
            }
        }
    }

    public void receivedResponse(WSRequest request) {
        String cb = mRequestQueue.get(request);
        if(cb != null) {

            JSONObject json = null;

            try {
                // A reply that is no object (an array, a string, a number) is handed on as "result"
                Object value = request.getResult();
                // For example, a reply [1,2] becomes {"result":[1,2]}, and a reply
                // {"yuser":{"id":5}} is answered with {"id":5,"statusCode":200}.
                JSONObject result = (value instanceof JSONObject) ? (JSONObject) value : new JSONObject().put("result", value);
                JSONObject yuser = result.optJSONObject("yuser");
                if(yuser != null) {
                    json = yuser;
                } else {
                    json = result;
                }
                // statusCode 200 is added to the object that is sent, which may be the nested
                // "yuser" object.
                json.put("statusCode", 200);

            } catch (JSONException e) {
            }

            onSuccessCallWS(json.toString(), cb);

            mRequestQueue.remove(request);
        } else {
            if(request == mRegisterRequest) {
                JSONObject json = null;
                
                try {
                    String token;
                    // This path expects the result to already be a JSONObject and answers with the
                    // "yuser" object or an empty one, with no statusCode added.
                    JSONObject result = (JSONObject) request.getResult();
                    JSONObject yuser = result.optJSONObject("yuser");

                    if(yuser != null) {
                        json = yuser;
                        token = json.getString("yoink_token");
                    } else {
                        json = new JSONObject();
                    }

                } catch (JSONException e) {
                }

                onSuccessCallWS(json.toString(), mcallbackRegister);
                mRegisterRequest = null;
                mcallbackRegister = null;
            }
        }
    }

    public void registerUser(String user, String password, String callback) {

        // Same flow as authenticateUser, but the true flag asks the factory for a registration
        // request.
        mcallbackRegister = callback;

        if(user == null || user.length() == 0) {
            onFacebookConnectRequired();
        } else {
            authenticateUserWithEmail(user, password, true);
        }
    }

    public void setAppData(String key, String value) {
        mWebview.setAppState(key, value);
    }

    public void setContentsStatusListener(ContentsStatusListener listener) {
        mStatusListener = listener;
    }

    public void setInputEventListener(String data) {
        if(mStatusListener != null) {
            ContentsStatusEvent event = new ContentsStatusEvent(mWebview, ContentsStatusEvent.SET_INPUT_EVENT_LISTENER, "SET_MOTION_EVENT_LISTENER", data);
            mStatusListener.onContentStatusChanged(event);
        }
    }

    public void setUserProfile(String profile, String callback) {

        // The second argument is always 0 here, unlike getUserProfile, which passes the uid it is
        // given.
        WSRequest request = mWebview.getWSRequestFactory().createRequestSetUserProfile(this, 0, profile);
        if(request != null) {
            mRequestQueue.put(request, callback);
            request.submit();
        }
    }

    public void setYGPlatformEventListener(String data) {
        if(mStatusListener != null) {
            ContentsStatusEvent event = new ContentsStatusEvent(mWebview, ContentsStatusEvent.SET_YGPF_EVENT_LISTENER, "SET_YGPF_EVENT_LISTENER", data);
            mStatusListener.onContentStatusChanged(event);
        }
    }


    /**
     * Dispara evento para mostrar interfaz de "feedback".
     */
    public void showFeedback() {
        if(mStatusListener != null) {
            ContentsStatusEvent event = new ContentsStatusEvent(mWebview, ContentsStatusEvent.FEEDBACK_SHOW, "FEEDBACK_SHOW");
            mStatusListener.onContentStatusChanged(event);
        }
    }

    public void showFeeds() {
        if(mStatusListener != null) {
            ContentsStatusEvent event = new ContentsStatusEvent(mWebview, ContentsStatusEvent.FEEDS_SHOW, "FEEDS_SHOW");
            mStatusListener.onContentStatusChanged(event);
        }
    }

    public void showLeaderboard() {
        showLeaderboard(null);
    }

    public void showLeaderboard(String type) {
        if(mStatusListener != null) {
            // With a type the event carries [{"name":"type","value":type}]; without one, or if
            // building it fails, the data is null.
            JSONArray params = null;
            if(type != null) {
                try {
                    params = new JSONArray();
                    JSONObject json = new JSONObject();
                    json.put("name", "type");
                    json.put("value", type);
                    params.put(json);
                } catch (JSONException e) {
                    params = null;
                }
            }
            ContentsStatusEvent event = new ContentsStatusEvent(mWebview, ContentsStatusEvent.LEADERBOARD_SHOW, "LEADERBOARD_SHOW", params);
            mStatusListener.onContentStatusChanged(event);
        }
    }

    public void showNewUserFlow() {
        showNewUserFlow(null);
    }

    public void showNewUserFlow(String name) {
        if(mStatusListener != null) {
            // Builds the same name/value array as showLeaderboard, here under the name "name".
            JSONArray params = null;
            if(name != null) {
                try {
                    params = new JSONArray();
                    JSONObject json = new JSONObject();
                    json.put("name", "name");
                    json.put("value", name);
                    params.put(json);
                } catch (JSONException e) {
                    params = null;
                }
            }
            ContentsStatusEvent event = new ContentsStatusEvent(mWebview, ContentsStatusEvent.NEW_USER_FLOW_SHOW, "NEW_USER_FLOW_SHOW", params);
            mStatusListener.onContentStatusChanged(event);
        }
    }
}
