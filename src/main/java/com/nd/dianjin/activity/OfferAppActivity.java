/*
 * Shows a full-screen list of offered apps, built entirely in code: a header with back button,
 * title and logo, then a ListView whose footer holds a more button. Items are paged in steps of 10
 * through loadNextPage. It first reveals entries already held in DataModel.allAppInfoList, and
 * otherwise asks RequestAppListGateway for the next page. AppListListener receives that reply and
 * updates this activity's package-private fields. The adapter reads the shared list directly but
 * shows only as many rows as loadedCount, passed through setCount.
 */
package com.nd.dianjin.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.dianjin.r.ResourceHelper;
import com.nd.dianjin.utility.AppManager;
import com.nd.dianjin.webservice.DataModel;
import com.nd.dianjin.webservice.RequestAppListGateway;

public class OfferAppActivity extends Activity {

    /**
     * Static so AppListListener can set it from the server reply. It is shared by every instance
     * and keeps its value after the activity is destroyed.
     */
    static int totalCount;

    LinearLayout footerView;
    /**
     * Row the list scrolls to in onResume; starts at 10.
     */
    int listPosition;
    ListView listView;
    public OfferAppAdapter listAppAdapter;
    /**
     * Capped at the cached list size in loadNextPage and at totalCount in AppListListener before
     * it reaches the adapter.
     */
    int loadedCount;

    // 查看更多按钮
    Button moreButton;

    public OfferAppActivity() {
        loadedCount = 0;
        listPosition = 10;
    }

    // 先显示已缓存的数据，缓存用完后再从网络请求下一页
    final void loadNextPage() {
        // With 25 cached entries and 20 shown, the next call shows 25. Once every cached entry is
        // shown, the else branch requests 10 more starting at offset loadedCount. An empty cache
        // resets the offset to 0, so that request starts at the beginning.
        int size = DataModel.allAppInfoList.size();
        loadedCount = size == 0 ? 0 : loadedCount;
        if (loadedCount < size) {
            loadedCount = loadedCount + 10 <= size ? loadedCount + 10 : size;
            // The footer is removed only when the shown count equals the server total, so a cache
            // that has not reached the total keeps the more button.
            if (loadedCount == totalCount) {
                listView.removeFooterView(footerView);
            }
            listAppAdapter.setCount(loadedCount);
            listAppAdapter.notifyDataSetChanged();
            moreButton.setVisibility(View.VISIBLE);
            moreButton.setEnabled(true);
            moreButton.setText("查看更多");
        } else {
            // The reply is handled by AppListListener, which sets totalCount, widens the adapter
            // and re-enables the more button.
            RequestAppListGateway.getAppList(this, loadedCount, 10, new AppListListener(this));
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置横屏或竖屏
        int orientation = getIntent().getIntExtra("oriention", 0);
        if (orientation == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientation == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        // 设置标题不显示
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 主布局
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        // 应用窗口头部
        RelativeLayout headlayout = new RelativeLayout(this);
        final int headerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
                .getDisplayMetrics());
        headlayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, headerHeight));
        headlayout.setBackgroundDrawable(ResourceHelper.getDrawable("/res/drawable/dianjin_backnavigationbg.png"));

        // 头部返回键
        Button backButton = new Button(this);
        backButton.setGravity(Gravity.CENTER);
        backButton.setText("返回");
        backButton.setTextColor(Color.WHITE);
        backButton.setTextSize(14);
        StateListDrawable backButtonBackground = new StateListDrawable();
        // back_press
        backButtonBackground.addState(new int[] { android.R.attr.state_pressed },
                ResourceHelper.getDrawable("/res/drawable/dianjin_back_press.png"));
        // back_normal
        backButtonBackground.addState(new int[] {},
                ResourceHelper.getDrawable("/res/drawable/dianjin_back_normal.png"));

        backButton.setBackgroundDrawable(backButtonBackground);

        int buttonWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getResources()
                .getDisplayMetrics());
        int buttonHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources()
                .getDisplayMetrics());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(new LayoutParams(buttonWidth, buttonHeight));

        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        params.setMargins(margin, margin, margin, margin);

        backButton.setLayoutParams(new LayoutParams(buttonWidth, buttonHeight));
        backButton.setOnClickListener(new OfferAppCloseClickListener(this));

        // The margins take effect through the params given here, which addView applies to the back
        // button.
        headlayout.addView(backButton, params);

        // 头部 logo图片
        ImageView logoImageView = new ImageView(this);
        logoImageView.setBackgroundDrawable(ResourceHelper.getDrawable("/res/drawable/dianjin_logo.png"));

        // The logo is a square as tall as the header, 50 dp each side, aligned right with the 8 dp
        // margin.
        params = new RelativeLayout.LayoutParams(headerHeight, headerHeight);
        params.setMargins(0, 0, margin, 0);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        headlayout.addView(logoImageView, params);

        // 头部标题
        TextView titleView = new TextView(this);
        titleView.setText("精品软件推荐");

        int titleHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources()
                .getDisplayMetrics());
        params = new RelativeLayout.LayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, titleHeight));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.topMargin = margin;
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(18);
        titleView.setTextColor(Color.WHITE);
        titleView.setLayoutParams(params);

        headlayout.addView(titleView);

        mainLayout.addView(headlayout);// 添加头部

        // 中步列表
        ListView list = new ListView(this);
        int separator = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85, getResources()
                .getDisplayMetrics());
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        lparams.gravity = Gravity.CENTER;

        list.setLayoutParams(lparams);
        list.setBackgroundDrawable(ResourceHelper.getDrawable("/res/drawable/dianjin_listviewbackground.png"));
        list.setDivider(ResourceHelper.getDrawable("/res/drawable/dianjin_line.png"));

        int dividerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.4f, getResources()
                .getDisplayMetrics());
        // Alpha 153 of 255 draws the divider at 60% opacity.
        list.getDivider().setAlpha(153);
        list.setDividerHeight(dividerHeight);
        // A transparent cache colour hint stops the list from painting a solid colour over the
        // background image while scrolling.
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setHorizontalFadingEdgeEnabled(false);
        list.setVerticalFadingEdgeEnabled(false);
        list.setFadingEdgeLength(0);
        list.setOnScrollListener(new OfferAppScrollListener(this));
        footerView = new LinearLayout(this);
        moreButton = new Button(this);
        moreButton.setText("正在加载中...");
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[] { android.R.attr.state_pressed },
                ResourceHelper.getDrawable("/res/drawable/dianjin_more_press.png"));
        stateListDrawable.addState(new int[] {},
                ResourceHelper.getDrawable("/res/drawable/dianjin_more_normal.png"));
        moreButton.setBackgroundDrawable(stateListDrawable);
        moreButton.setGravity(Gravity.CENTER);
        // Disabled with a loading label until the first page is shown; loadNextPage or
        // AppListListener enables it.
        moreButton.setEnabled(false);
        int moreButtonHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
                .getDisplayMetrics());
        footerView.addView(moreButton, new LayoutParams(LayoutParams.FILL_PARENT, moreButtonHeight));
        footerView.setGravity(Gravity.CENTER);
        // The footer is added before setAdapter, which older ListView versions require.
        list.addFooterView(footerView);
        moreButton.setOnClickListener(new OfferAppLoadClickListener(this));
        // The adapter holds the shared list itself, so entries added to DataModel.allAppInfoList
        // become visible once setCount raises the count.
        this.listAppAdapter = new OfferAppAdapter(this, DataModel.allAppInfoList);
        loadedCount = 0;
        list.setAdapter(listAppAdapter);
        this.listView = list; // 添加中步列表

        mainLayout.addView(listView);

        setContentView(mainLayout);
        // Runs last because loadNextPage uses listView, footerView, moreButton and the adapter,
        // which now all exist.
        loadNextPage();
    }

    @Override
    protected void onDestroy() {
        loadedCount = 0;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears AppManager.packageList, then sets the adapter again so visible rows are rebuilt
        // and their installed state is checked afresh.
        AppManager.packageList = null;
        listView.setAdapter(listAppAdapter);
        listView.setSelection(listPosition);// 刷新列表，并显示列表位置
    }
}
