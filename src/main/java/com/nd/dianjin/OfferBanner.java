/*
 * Shows a rotating strip of app offers from the shared DataModel.allAppInfoList, flipping between
 * two BannerView children of a ViewAnimator on a Handler timer. Each MSGID_FLIPAD message takes
 * the entry at START_INDEX, skips installed apps, loads the entry into the hidden banner and
 * flips. Past the end of the loaded list, it wraps to 0 once TOTAL_SIZE is known and reached;
 * otherwise it asks RequestAppListGateway for another page, and the callback re-arms the timer. A
 * touch shows a translucent overlay with one button that pauses flipping, and screen broadcasts
 * and window visibility stop or restart the timer.
 */
package com.nd.dianjin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.nd.dianjin.activity.BannerView;
import com.nd.dianjin.activity.OfferAppAdapter;
import com.nd.dianjin.r.ResourceHelper;
import com.nd.dianjin.utility.AppDownloader;
import com.nd.dianjin.utility.AppInfo;
import com.nd.dianjin.utility.AppManager;
import com.nd.dianjin.utility.BannerColorConfig;
import com.nd.dianjin.webservice.DataModel;
import com.nd.dianjin.webservice.RequestAppListGateway;
import com.nd.dianjin.webservice.ServiceRequest;
import com.nd.dianjin.webservice.WebServiceListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * Both the animator's LinearLayout and the overlay are added to this RelativeLayout with the same
 * params and no rules, so the overlay, added last, is drawn over the banner area.
 */
public class OfferBanner extends RelativeLayout {

    /**
     * setAnimation uses the ordinal to pick a row of animationResource, and the XML "transition"
     * attribute is read as this ordinal, so the declaration order must match the rows.
     */
    public enum AnimationType {
        ANIMATION_PUSHUP, ANIMATION_PUSHLEFT, ANIMATION_FADE, ANIMATION_HYPERSPACE
    }

    /**
     * Each row is {in, out}: names of ResourceHelper methods that take a Context and return an
     * Animation, looked up by reflection.
     */
    private final String animationResource[][] = { { "pushUpInAnimationSet", "pushUpOutAnimationSet" },
            { "pushLeftInAnimationSet", "pushLeftOutAnimationSet" },
            { "fadeInAnimationSet", "fadeOutAnimationSet" },
            { "hyperspaceInAnimationSet", "hyperspaceOutAnimationSet" } };

    /**
     * Only the flip handler posts this; every path that reschedules removes pending copies first,
     * so normally one flip is queued.
     */
    private final int MSGID_FLIPAD = 1;
    /**
     * Sent to the short-lived hide handler in onTouchEvent, whose handleMessage does not check the
     * id.
     */
    private final int MSGID_OVERLAYGONE = 2;

    public WeakReference<Activity> activityReference;
    /**
     * The two banners alternate; the one not on screen receives the next offer just before
     * showNext brings it in.
     */
    private BannerView bannerViewForeground;
    private BannerView bannerViewBackground;
    private ViewAnimator viewAnimator;

    private BannerColorConfig colorConfig;

    private int maxWidth;

    private int maxHeight;

    private boolean onlyOneTimer = false;
    /**
     * True only after the window became visible with no installed-app swap; gates the restart on
     * USER_PRESENT.
     */
    private boolean isBannerViewVisible = false;
    /**
     * True while a list request is in flight; cleared in the callback whatever the status, so a
     * failed request is retried on a later flip.
     */
    private boolean requestWaitFlag = false;

    // Handler for ads
    private Handler handler;
    private View overlay;
    private Button installBtn;

    /**
     * Index of the next offer to show. It only grows by one while below the list size, so when a
     * request is sent it equals the list size and the page starts where the loaded list ends.
     */
    private int START_INDEX = 0;

    private int PAGE_SIZE = 10;

    /**
     * Stays -1 until a response with status 0 arrives; while -1 the handler never wraps and keeps
     * asking for more at the end of the list.
     */
    private int TOTAL_SIZE = -1;

    /**
     * Milliseconds between flips; the XML constructor overwrites it from "refresh_interval".
     */
    private int refreshInterval = 6000;

    /**
     * Milliseconds the overlay stays up after a touch before the hide handler removes it.
     */
    private int overlayShowTime = 2000;

    /**
     * Instantiates the banner view for Android XML layout.
     */
    public OfferBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Custom attributes are read from the app's own resource namespace, built from its package
        // name.
        String ns = getNameSpace(context);

        colorConfig = new BannerColorConfig();

        // When an attribute is absent, the given default is used as the colour.
        int bgColor = attrs.getAttributeUnsignedIntValue(ns, "background_color", 1471409);
        colorConfig.setBackgroundColor(bgColor);

        int nameColor = attrs.getAttributeUnsignedIntValue(ns, "name_color", 0);
        colorConfig.setNameColor(nameColor);

        int detailColor = attrs.getAttributeUnsignedIntValue(ns, "content_color", 16777062);
        colorConfig.setDetailColor(detailColor);

        int tipsColor = attrs.getAttributeUnsignedIntValue(ns, "tips_color", 0);
        colorConfig.setRewardColor(tipsColor);

        int overlayColor = attrs.getAttributeUnsignedIntValue(ns, "overlay_color", 0);
        colorConfig.setOverlayColor(overlayColor);

        // The context must be an Activity or the cast throws ClassCastException. The stored id and
        // key are passed back unchanged, so ServiceRequest keeps its values.
        initialize((Activity) context, ServiceRequest.getAppId(), ServiceRequest.getAppKey());
        // Needs colorConfig already set, since it reads the background and overlay colours.
        layoutBannerView(context);

        refreshInterval = attrs.getAttributeUnsignedIntValue(ns, "refresh_interval", 60000);
        // The attribute must be 0 to 3; any other value throws ArrayIndexOutOfBoundsException from
        // values().
        setAnimation(AnimationType.values()[attrs.getAttributeIntValue(ns, "transition", 0)]);

    }

    public OfferBanner(Context context, int refreshInterval, AnimationType transition, BannerColorConfig colorConfig) {
        super(context);
        // Must not be null: layoutBannerView reads its colours right after initialize.
        this.colorConfig = colorConfig;
        initialize((Activity) context, ServiceRequest.getAppId(), ServiceRequest.getAppKey());
        layoutBannerView(context);
        this.refreshInterval = refreshInterval;
        setAnimation(transition);
    }

    /**
     * Clearing onlyOneTimer lets the next startTimer post again; messages already queued on the
     * hide handler are not touched.
     */
    private void cancelTimer() {
        if (handler != null) {
            onlyOneTimer = false;
            handler.removeMessages(MSGID_FLIPAD);
        }
    }

    private String getNameSpace(Context context) {
        return "http://schemas.android.com/apk/res/" + context.getPackageName();
    }

    private void layoutBannerView(final Context context) {
        // 50 dp in pixels; at a density of 2.0 that is 100 px, the fixed height of both the banner
        // and the overlay.
        final int defaultHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                getResources().getDisplayMetrics());
        // Descendants get the first chance at focus, so the install button can take it when the
        // overlay shows.
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        LinearLayout innerLayout = new LinearLayout(context);
        LinearLayout.LayoutParams innerParam = new LinearLayout.LayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT));
        innerLayout.setOrientation(LinearLayout.VERTICAL);
        innerLayout.setLayoutParams(innerParam);

        viewAnimator = new ViewAnimator(context);
        LinearLayout.LayoutParams animatorParam = new LinearLayout.LayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT));
        viewAnimator.setLayoutParams(animatorParam);
        innerLayout.addView(viewAnimator);

        bannerViewBackground = new BannerView(context);
        LinearLayout.LayoutParams bannerParam = new LinearLayout.LayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT));
        bannerViewBackground.setBackgroundColor(0xff1673b1);
        bannerViewBackground.setLayoutParams(bannerParam);
        viewAnimator.addView(bannerViewBackground);

        bannerViewForeground = new BannerView(context);
        LinearLayout.LayoutParams bannerParam2 = new LinearLayout.LayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT));
        bannerViewForeground.setBackgroundColor(0xff1673b1);
        bannerViewForeground.setLayoutParams(bannerParam2);
        viewAnimator.addView(bannerViewForeground);

        LayoutParams param = new LayoutParams(LayoutParams.FILL_PARENT, defaultHeight);
        addView(innerLayout, param);
        // Only the background banner gets the configured colour here; the foreground keeps the
        // fixed colour set above.
        bannerViewBackground.setBackgroundColor(colorConfig.getBackgroundColor());

        // prepare overlay view
        final LinearLayout dummyInnerLayout = new LinearLayout(context);
        final LinearLayout.LayoutParams dummyInnerParam = new LinearLayout.LayoutParams(new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        dummyInnerLayout.setOrientation(LinearLayout.VERTICAL);
        dummyInnerLayout.setLayoutParams(dummyInnerParam);

        final RelativeLayout relativeLayout = new RelativeLayout(context);
        // 2 dp of padding on each side of the overlay, e.g. 4 px at density 2.0.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                context.getResources().getDisplayMetrics());
        relativeLayout.setPadding(pad, pad, pad, pad);
        final LayoutParams paramReal = new LayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT));
        relativeLayout.setLayoutParams(paramReal);

        installBtn = new Button(context);
        final LayoutParams installBtnParam = new LayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        installBtnParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        installBtnParam.addRule(RelativeLayout.CENTER_VERTICAL);
        installBtn.setGravity(Gravity.CENTER);
        // The default label; the touch listener tests for the other label, which onTouchEvent
        // sets, to choose between downloading and opening the store.
        installBtn.setText("更多应用");
        installBtn.setLayoutParams(installBtnParam);

        relativeLayout.addView(installBtn);
        overlay = relativeLayout;

        installBtn.setOnTouchListener(new OnTouchListener() {

            public boolean onTouch(View arg0, android.view.MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Acts on whichever banner the animator is showing at the moment of the press.
                    AppInfo appInfo = ((BannerView) viewAnimator.getCurrentView()).getAppInfo();
                    if (installBtn.getText().equals("立刻赚取")) {
                        // The id goes into a static field of OfferAppAdapter before the download
                        // task starts with the offer's URL.
                        OfferAppAdapter.installed_App_Id = appInfo.getId();
                        new AppDownloader(context, appInfo.getName()).execute(appInfo.getDownloadUrl());
                        // Reset to null, as onWindowVisibilityChanged also does before its
                        // installed check.
                        AppManager.packageList = null;
                    } else {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.example/"));
                        context.startActivity(myIntent);
                    }
                    // ACTION_DOWN is consumed so the press is not passed on; every other action
                    // returns false.
                    return true;
                default:
                    return false;
                }
            }
        });
        overlay.setBackgroundColor(colorConfig.getOverlayColor());
        // Alpha 120 of 255 leaves the overlay colour at about 47% opacity.
        overlay.getBackground().setAlpha(120);
        // Hidden until the first touch on the banner.
        overlay.setVisibility(View.GONE);
        addView(overlay, param);

    }

    /**
     * The callback only stores the total and re-arms the timer; the next flip re-reads
     * DataModel.allAppInfoList to see what is loaded.
     */
    private void requestAppInfoFromNetwork() {
        RequestAppListGateway.getAppList(getContext(), START_INDEX, PAGE_SIZE, new WebServiceListener<Integer>() {

            @Override
            public void onResponse(int statusCode, Integer data) {
                // A nonzero status keeps the previous TOTAL_SIZE, so an unknown total stays -1 and
                // the end of the list triggers another request.
                if (statusCode == 0)
                    TOTAL_SIZE = data;
                requestWaitFlag = false;
                // Drops any pending flip so exactly one is scheduled a full refreshInterval later.
                handler.removeMessages(MSGID_FLIPAD);
                handler.sendEmptyMessageDelayed(MSGID_FLIPAD, refreshInterval);
            }
        });
    }

    private void sendRequestOnlyOnce() {
        // While a request is in flight, the handler's request branch posts no message, so the flip
        // chain resumes only through the callback.
        if (!requestWaitFlag) {
            requestWaitFlag = true;
            requestAppInfoFromNetwork();
        }
    }

    private void setupAdMsgHandler() {
        // A no-argument Handler binds to the looper of the constructing thread, so flips run there
        // one at a time.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (START_INDEX >= DataModel.allAppInfoList.size()) {
                    // Example: TOTAL_SIZE 25, 25 entries loaded, START_INDEX 25, so it wraps to 0
                    // and waits refreshInterval. With 20 entries loaded instead, it requests a
                    // page starting at 20.
                    if (DataModel.allAppInfoList.size() >= TOTAL_SIZE && TOTAL_SIZE != -1) {
                        START_INDEX = 0;
                        sendEmptyMessageDelayed(MSGID_FLIPAD, refreshInterval);
                    } else {
                        sendRequestOnlyOnce();
                    }
                } else {
                    boolean isShowing;
                    // While a download dialog is showing, the same offer is kept and retried after
                    // refreshInterval without advancing.
                    if (AppDownloader.progressDialog == null) {
                        isShowing = false;
                    } else {
                        isShowing = AppDownloader.progressDialog.isShowing();
                    }
                    AppInfo appInfo = DataModel.allAppInfoList.get(START_INDEX);
                    if (AppManager.isAppInstalled(getContext(), appInfo.getPackageName())) {
                        START_INDEX++;
                        // Skip apps that are already installed
                        sendEmptyMessageDelayed(MSGID_FLIPAD, 0);
                    } else {
                        // With the overlay up the index is not advanced, so the same offer is
                        // tried again after refreshInterval.
                        if (overlay.getVisibility() != View.VISIBLE) {
                            if (!isShowing) {
                                (viewAnimator.getCurrentView() == bannerViewForeground ? bannerViewBackground
                                        : bannerViewForeground).setAppInfo(appInfo, colorConfig);
                                viewAnimator.showNext();
                                START_INDEX++;
                            }
                        }
                        sendEmptyMessageDelayed(MSGID_FLIPAD, refreshInterval);
                    }
                }
            }
        };
    }

    private void startTimer() {
        // onlyOneTimer makes repeated calls post only one flip until cancelTimer runs.
        if (handler != null && (!onlyOneTimer)) {
            onlyOneTimer = true;
            handler.removeMessages(MSGID_FLIPAD);
            handler.sendEmptyMessageDelayed(MSGID_FLIPAD, 0);
        }
    }

    /**
     * The receiver registered here is unregistered in onDetachedFromWindow. The handler must be
     * created before startTimer, which does nothing while handler is null.
     */
    protected void initialize(Activity activity, int appID, String appKey) {
        ServiceRequest.setAppId(appID);
        ServiceRequest.setAppKey(appKey);

        activityReference = new WeakReference<Activity>(activity);

        // A max width/height of 0 means no limit.
        maxWidth = 0;
        maxHeight = 0;

        // Disable the scrollbars.
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        // Register for screen off and user present events.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        getContext().registerReceiver(receiver, intentFilter);

        setupAdMsgHandler();
        // Posts the first flip with zero delay; it runs from the looper queue, not inline.
        startTimer();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Screen off stops flipping; unlocking (user present) restarts it only if the window
            // is visible.
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                cancelTimer();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                if (isBannerViewVisible) {
                    startTimer();
                }
            }
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getContext().unregisterReceiver(receiver);
        cancelTimer();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Caps a positive limit. Example: maxWidth 300 and a parent offer of 480 give AT_MOST 300,
        // replacing an EXACTLY mode as well.
        if (maxWidth > 0 && widthSize > maxWidth) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
        }
        if (maxHeight > 0 && heightSize > maxHeight) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
        	View currentBanner = viewAnimator.getCurrentView();
        	// The TextView with id 10004 in the current banner; if it does not hold the
        	// placeholder name set in onWindowVisibilityChanged, the button switches to the
        	// install label.
        	TextView nameView = (TextView)currentBanner.findViewById(10004);
        	if(!nameView.getText().equals("示例广告平台")){
        		installBtn.setText("立刻赚取");
        	}
            // The first touch shows the overlay and pauses flipping. A fresh Handler hides it
            // after overlayShowTime and schedules a flip refreshInterval later. Returning false
            // means later events of this gesture are not delivered here.
            if (overlay.getVisibility() == View.GONE) {
                overlay.setVisibility(View.VISIBLE);
                installBtn.requestFocus();
                installBtn.setFocusableInTouchMode(true);
                handler.removeMessages(MSGID_FLIPAD);
                Handler hideHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        overlay.setVisibility(View.GONE);
                        handler.removeMessages(MSGID_FLIPAD);
                        handler.sendEmptyMessageDelayed(MSGID_FLIPAD, refreshInterval);
                    }
                };
                hideHandler.sendEmptyMessageDelayed(MSGID_OVERLAYGONE, overlayShowTime);
            } else {
                // A second touch hides the overlay at once and consumes the event; the pending
                // hide message still fires later and reschedules the flip.
                overlay.setVisibility(View.GONE);
                return true;
            }

        }
        return false;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Example: the user installs the shown offer and returns; the banner is swapped for a
        // placeholder AppInfo, the label is reset and a flip is posted at once.
        // isBannerViewVisible is set only on the other path.
        if (visibility == View.VISIBLE) {
            AppManager.packageList = null;
            BannerView theBanner = (BannerView) viewAnimator.getCurrentView();
            boolean found = false;
            if (theBanner.getAppInfo() != null) {
                String packageName = theBanner.getAppInfo().getPackageName();
                if (packageName != null) {
                    if (AppManager.isAppInstalled(getContext(), packageName)) {
                        found = true;
                        AppInfo appInfo = new AppInfo();
                        appInfo.setName("示例广告平台");
                        appInfo.setDesc("轻松一点，赚币又赚钱");
                        theBanner.setAppInfo(appInfo, colorConfig);
                        installBtn.setText("更多应用");
                        handler.removeMessages(MSGID_FLIPAD);
                        handler.sendEmptyMessageDelayed(MSGID_FLIPAD, 0);
                    }
                }
            }
            if (!found) {
                isBannerViewVisible = true;
                handler.removeMessages(MSGID_FLIPAD);
                handler.sendEmptyMessageDelayed(MSGID_FLIPAD, refreshInterval);
            }

        } else if (visibility == View.GONE || visibility == View.INVISIBLE) {
            // Hidden windows stop the timer, and USER_PRESENT will not restart it until the window
            // is visible again.
            isBannerViewVisible = false;
            cancelTimer();
        }
    }

    /**
     * Sets the in and out animations of the banner view.
     * <p>
     * 
     * @param transition
     *            the animation to use.
     */
    public void setAnimation(AnimationType transition) {
        // Each method is invoked on a new ResourceHelper instance. Any exception is printed, and
        // any animation not yet set keeps its previous value.
        int whichTransition = transition.ordinal();

        Method inAnimationMethod;
        Method outAnimationMethod;
        try {
            inAnimationMethod = ResourceHelper.class.getMethod(animationResource[whichTransition][0], Context.class);
            outAnimationMethod = ResourceHelper.class.getMethod(animationResource[whichTransition][1], Context.class);
            viewAnimator.setInAnimation((Animation) inAnimationMethod.invoke(ResourceHelper.class.newInstance(),
                    getContext()));
            viewAnimator.setOutAnimation((Animation) outAnimationMethod.invoke(ResourceHelper.class.newInstance(),
                    getContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Pixels; zero or a negative value leaves the height uncapped, since onMeasure only applies
     * values above 0.
     */
    public void setMaxHeight(int pixels) {
        maxHeight = pixels;
    }

    public void setMaxWidth(int pixels) {
        maxWidth = pixels;
    }
}
