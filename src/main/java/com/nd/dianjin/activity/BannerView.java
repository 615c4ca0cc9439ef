/*
 * Builds a banner in code. An icon sits on the left, a name beside it, a reward label at the right
 * edge and a scrolling description under the name, all inside one padded inner RelativeLayout. The
 * constructor fills these with the default logo and placeholder text. setAppInfo later swaps in
 * one app's name, reward, description and colours, and asks its ImageLoader to load the icon from
 * the app's URL. The relative rules tie the views together through the fixed ids 10003 (icon) and
 * 10004 (name).
 */
package com.nd.dianjin.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.dianjin.r.ResourceHelper;
import com.nd.dianjin.utility.AppInfo;
import com.nd.dianjin.utility.BannerColorConfig;
import com.nd.dianjin.utility.ImageLoader;

/**
 * 提供Banner样式显示的View类
 */
public class BannerView extends RelativeLayout {

    /**
     * Reports itself as always focused, because a TextView marquee only scrolls while focused;
     * this keeps the description moving even when another view holds focus.
     */
    public class AlwaysMarqueeTextView extends TextView {
        public AlwaysMarqueeTextView(final Context context) {
            super(context);
        }

        @Override
        public boolean isFocused() {
            return true;
        }
    }

    /**
     * Null until setAppInfo is first called, so getAppInfo returns null before then.
     */
    private AppInfo appInfo = null;
    private ImageLoader imageLoader = null;

    public TextView detailTextView;

    public ImageView iconImageView;
    public TextView nameTextView;

    public TextView rewardTextView;

    public View view;

    public BannerView(final Context context) {
        super(context);

        RelativeLayout relativeLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        // Converts 2 dp to pixels for the current screen. At a density of 2.0 this is 4 px, and
        // the int cast drops any fraction.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                context.getResources().getDisplayMetrics());
        relativeLayout.setPadding(padding, padding, padding, padding);
        relativeLayout.setLayoutParams(layoutParams);

        // icon
        iconImageView = new ImageView(context);
        int iconWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 46, context.getResources()
                .getDisplayMetrics());
        int iconHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 46, context.getResources()
                .getDisplayMetrics());
        layoutParams = new RelativeLayout.LayoutParams(new RelativeLayout.LayoutParams(iconWidth, iconHeight));
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        iconImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconImageView.setLayoutParams(layoutParams);
        // This id anchors the name's RIGHT_OF and ALIGN_TOP rules and the description's
        // ALIGN_BOTTOM rule, so it must stay unique within this layout.
        iconImageView.setId(10003);
        Drawable logo = ResourceHelper.getDrawable("/res/drawable/dianjin_logo.png");
        iconImageView.setImageDrawable(logo);
        relativeLayout.addView(iconImageView);

        // name
        nameTextView = new TextView(context);
        layoutParams = new RelativeLayout.LayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        layoutParams.addRule(RelativeLayout.RIGHT_OF, 10003);
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, 10003);
        nameTextView.setSingleLine();
        nameTextView.setEllipsize(TextUtils.TruncateAt.END);
        int namePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources()
                .getDisplayMetrics());
        nameTextView.setPadding(namePadding, 0, 0, 0);
        nameTextView.setTextColor(Color.WHITE);
        // Referenced by the description's ALIGN_LEFT rule, so both text lines start at the same x
        // position.
        nameTextView.setId(10004);
        nameTextView.setLayoutParams(layoutParams);
        nameTextView.setText("示例广告平台");
        relativeLayout.addView(nameTextView);

        // reward
        rewardTextView = new TextView(context);
        layoutParams = new RelativeLayout.LayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        // Pinned to the right edge; with no vertical rule it sits at the top of the banner.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rewardTextView.setLayoutParams(layoutParams);
        rewardTextView.setSingleLine();
        rewardTextView.setEllipsize(TextUtils.TruncateAt.END);
        int rewardPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources()
                .getDisplayMetrics());
        rewardTextView.setPadding(0, 0, rewardPadding, 0);
        rewardTextView.setTextColor(0xffff66);
        relativeLayout.addView(rewardTextView);

        // message
        detailTextView = new AlwaysMarqueeTextView(context);
        layoutParams = new RelativeLayout.LayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        layoutParams.addRule(RelativeLayout.ALIGN_LEFT, 10004);
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 10003);
        int detailpadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources()
                .getDisplayMetrics());
        detailTextView.setPadding(detailpadding, 0, 0, 0);
        detailTextView.setTextColor(Color.WHITE);
        detailTextView.setText("轻松一点，赚币又赚钱");
        detailTextView.setLayoutParams(layoutParams);
        detailTextView.setFocusable(true);
        detailTextView.setSingleLine(true);
        detailTextView.setFocusableInTouchMode(true);
        // Marquee ellipsizing needs single-line mode and focus. Together with the always-focused
        // subclass and a repeat limit of -1, which repeats without end, the text scrolls
        // continuously.
        detailTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        detailTextView.setMarqueeRepeatLimit(-1);
        detailTextView.requestFocus();
        relativeLayout.addView(detailTextView);

        this.addView(relativeLayout);

        // One loader per banner, so a later setAppInfo can call cancelTask on the same loader that
        // served the previous app.
        imageLoader = new ImageLoader(context);
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    /**
     * appInfo, its name and colorConfig are all dereferenced without checks, so callers must pass
     * non-null values.
     */
    public void setAppInfo(final AppInfo appInfo, final BannerColorConfig colorConfig) {
        this.appInfo = appInfo;
        String name = appInfo.getName();

        // cancelTask runs before the default logo is restored, so an app without an icon URL shows
        // the logo instead of the previous app's icon.
        imageLoader.cancelTask();
        Drawable logo = ResourceHelper.getDrawable("/res/drawable/dianjin_logo.png");
        iconImageView.setImageDrawable(logo);
        if (appInfo.getIconUrl() != null) {
            imageLoader.load(appInfo.getName(), iconImageView, appInfo.getIconUrl());
        }

        this.setBackgroundColor(colorConfig.getBackgroundColor());// 背景色

        // Names longer than 10 characters are cut, not ellipsized: a 12-character name keeps only
        // its first 10.
        this.nameTextView.setText(name.length() > 10 ? name.substring(0, 10) : name);// 设置名字
        this.nameTextView.setTextColor(colorConfig.getNameColor());// 设置名字颜色

        String reward;
        // The reward line is left empty only when both unit and money name are missing. Otherwise
        // a missing part is skipped, so money 5 with a unit but no name gives the prefix, then 5,
        // then the unit.
        if (appInfo.getMoneyUnit() == null && appInfo.getMoneyName() == null) {
            reward = "";
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append("激活获得");
            builder.append(appInfo.getMoney());
            builder.append(appInfo.getMoneyUnit() != null ? appInfo.getMoneyUnit() : "");
            builder.append(appInfo.getMoneyName() != null ? appInfo.getMoneyName() : "");
            reward = builder.toString();
        }

        this.rewardTextView.setText(reward);// 设置奖励
        this.rewardTextView.setTextColor(colorConfig.getRewardColor());// 设置奖励颜色

        this.detailTextView.setText(appInfo.getDesc());
        this.detailTextView.setTextColor(colorConfig.getDetailColor());// 设置详细描述颜色
    }
}
