/*
 * Adapts the shared app list to list rows built in code. Each row shows an icon, the name, an
 * orange two-line detail of version, size and reward, and an install button. The number of rows
 * comes from setCount rather than the list's size, so the activity decides how many entries show,
 * while getView reads entries by position. Each row keeps its child views and its own ImageLoader
 * in a ViewHolder stored as the view's tag. Name, detail, button state and icon are rebound on
 * every call.
 */
package com.nd.dianjin.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.dianjin.r.ResourceHelper;
import com.nd.dianjin.utility.AppInfo;
import com.nd.dianjin.utility.AppManager;
import com.nd.dianjin.utility.ImageLoader;

import java.text.DecimalFormat;
import java.util.List;

public class OfferAppAdapter extends BaseAdapter {

    // 已安装的应用
    public static int installed_App_Id = -1;
    Context context = null;
    /**
     * Raw list shared with the activity; getView casts each entry to AppInfo.
     */
    private List appList;
    /**
     * Starts at 0, so no rows appear until setCount is called.
     */
    private int itemCount = 0;
    boolean visible = true;
    boolean loading = false;

    public OfferAppAdapter(final Context context, final List appList) {
        this.context = context;
        this.appList = appList;
    }

    // 弹出对话框
    protected void dialog(final AppInfo info) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("安装" + info.getName());
        builder.setMessage(info.getDesc());
        builder.setIcon(0);
        builder.setPositiveButton("确认", new OfferAppDownloadClickListener(this, info));
        builder.setNegativeButton("取消", new OfferAppDialogDismissListener(this));
        builder.show();
    }

    @Override
    public int getCount() {
        return itemCount;
    }

    @Override
    public Object getItem(final int position) {
        return null;
    }

    @Override
    public long getItemId(final int position) {
        return 0;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        ViewHolder viewHolder = null;
        View view = convertView;

        // A view without a tag is also built fresh, so a view that lacks a ViewHolder is never
        // cast.
        if (view == null || view.getTag() == null) {

            // 初始化ViewHolder
            viewHolder = new ViewHolder();
            // Tells the binding code below whether this holder's loader may already have served
            // another row.
            viewHolder.recycled = false;
            viewHolder.imageLoader = new ImageLoader(context);

            view = new RelativeLayout(context);
            ((RelativeLayout) view)
                    .setBackgroundDrawable(ResourceHelper.getDrawable("/res/drawable/dianjin_listviewbackground.png"));

            // 10 dp of left padding; at a density of 1.5 this is 15 px.
            final int backgroundSpace = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context
                    .getResources().getDisplayMetrics());
            // 设置内边距
            ((RelativeLayout) view).setPadding(backgroundSpace, 0, 0, 0);

            // 1. 设置View的layoutParams
            int viewWidth = LayoutParams.FILL_PARENT;
            // Each row is a fixed 58 dp tall and is wrapped in AbsListView.LayoutParams, the type
            // ListView expects for its children.
            int viewHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (58), context.getResources()
                    .getDisplayMetrics());
            ((RelativeLayout) view).setLayoutParams(new AbsListView.LayoutParams(new LayoutParams(viewWidth, viewHeight)));

            // 2. logo
            ImageView logoImageView = new ImageView(context); // logo
            logoImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            viewWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 43, context.getResources()
                    .getDisplayMetrics());
            viewHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources()
                    .getDisplayMetrics());

            // Ids 10000 and 10001 anchor the RIGHT_OF and BELOW rules of the name and detail
            // views, so they must differ within the row.
            logoImageView.setId(10000);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(new LayoutParams(viewWidth, viewHeight));
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            logoImageView.setLayoutParams(params);
            // 3. 添加logo
            ((RelativeLayout) view).addView(logoImageView);

            viewHolder.iconView = logoImageView;

            // 4. 应用名字
            TextView nameView = new TextView(context);
            viewWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 167, context.getResources()
                    .getDisplayMetrics());
            viewHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources()
                    .getDisplayMetrics());

            // 设置内容与控件的空格
            int marginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.67f, context.getResources()
                    .getDisplayMetrics());
            int marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources()
                    .getDisplayMetrics());
            int marginRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.34f, context.getResources()
                    .getDisplayMetrics());
            int marginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.34f, context.getResources()
                    .getDisplayMetrics());

            nameView.setSingleLine();
            nameView.setTextSize(16);
            nameView.setTextColor(Color.BLACK);
            nameView.setEllipsize(TextUtils.TruncateAt.END);

            // 设置控件id以便其它控件使用其进行相对的位置
            nameView.setId(10001);

            params = new RelativeLayout.LayoutParams(new LayoutParams(viewWidth, viewHeight));

            params.addRule(RelativeLayout.RIGHT_OF, 10000);
            params.setMargins(marginLeft, marginTop, marginRight, marginBottom);

            nameView.setLayoutParams(params);

            // 5. 添加应用名
            ((RelativeLayout) view).addView(nameView);
            viewHolder.nameView = nameView;

            // 6. 应用描述
            TextView detailView = new TextView(context);
            viewWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 183.34f, context.getResources()
                    .getDisplayMetrics());
            viewHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.67f, context.getResources()
                    .getDisplayMetrics());

            detailView.setTextSize(11);// 设置textsize的大小
            detailView.setTextColor(Color.BLACK);
            detailView.setEllipsize(TextUtils.TruncateAt.END);

            params = new RelativeLayout.LayoutParams(new LayoutParams(viewWidth, viewHeight));
            params.addRule(RelativeLayout.RIGHT_OF, 10000);
            params.addRule(RelativeLayout.BELOW, 10001);

            detailView.setLayoutParams(params);
            detailView.requestLayout();

            marginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.67f, context.getResources()
                    .getDisplayMetrics());

            marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.34f, context.getResources()
                    .getDisplayMetrics());
            marginRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.34f, context.getResources()
                    .getDisplayMetrics());

            // These margins change the params object already set on detailView, so they still
            // apply.
            params.setMargins(marginLeft, marginTop, marginRight, 0);

            ((RelativeLayout) view).addView(detailView);

            viewHolder.detailView = detailView;

            // 7. 添加按钮布局

            Button actionButton = new Button(context);
            // 默认显示是 “已安装”
            actionButton.setBackgroundDrawable(ResourceHelper.getDrawable("/res/drawable/dianjin_installed.png"));
            viewWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 66.67f, context.getResources()
                    .getDisplayMetrics());
            viewHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 33.34f, context.getResources()
                    .getDisplayMetrics());

            params = new RelativeLayout.LayoutParams(new LayoutParams(viewWidth, viewHeight));
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            actionButton.setGravity(Gravity.CENTER);

            marginRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources()
                    .getDisplayMetrics());
            params.setMargins(0, 0, marginRight, 0);

            actionButton.setLayoutParams(params);
            actionButton.setTextSize(12);

            ((RelativeLayout) view).addView(actionButton);
            viewHolder.actionButton = actionButton;
            // Stored as the tag so a later call that passes this view as convertView reuses all
            // its children.
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
            viewHolder.recycled = true;
        }

        // position must be below the list's size, which holds as long as setCount is never given
        // more than the number of entries.
        final AppInfo info = (AppInfo) appList.get(position);
        // 设置应用名
        viewHolder.nameView.setText(info.getName());
        StringBuffer buffer = new StringBuffer();

        // The size is divided by 1024 twice and shown with two decimals, so 2,097,152 becomes 2.00
        // followed by M.
        float size = (info.getSize()) / 1024;
        size = size / 1024;
        DecimalFormat format = new DecimalFormat("#0.00");
        // The font tag colours both lines orange, and the br tag puts the reward on a second line
        // under version and size.
        buffer.append("<font color=\"#ff6600\">");
        buffer.append("版本");
        buffer.append(info.getVersion());
        buffer.append(" | ");
        buffer.append(format.format(size));
        buffer.append("M");
        buffer.append("<br>");
        buffer.append("安装激活赚取");
        buffer.append(info.getMoney());
        buffer.append(info.getMoneyUnit());
        buffer.append(info.getMoneyName());
        buffer.append("</font>");

        // 设置版本、大小与奖励信息
        viewHolder.detailView.setText(Html.fromHtml(buffer.toString()));
        // A new listener is set on every bind, so a reused row's button acts on the app now shown,
        // not the one it held before.
        viewHolder.actionButton.setOnClickListener(new OfferAppInstallClickListener(this, info));

        // Install state is checked on each bind, so setting the adapter again in onResume
        // refreshes it. Installed apps get a disabled button with a plain background.
        if (AppManager.isAppInstalled(context, info.getPackageName())) {// 已安装
            viewHolder.actionButton.setText("已安装");
            viewHolder.actionButton.setTextColor(Color.BLACK);
            viewHolder.actionButton.setBackgroundDrawable(ResourceHelper.getDrawable("/res/drawable/dianjin_installed.png"));
            viewHolder.actionButton.setEnabled(false);
        } else {// 未安装
            viewHolder.actionButton.setText("安装");

            StateListDrawable installBackground = new StateListDrawable();
            // uninstalled_press
            installBackground.addState(
                    new int[] { android.R.attr.state_pressed },
                    ResourceHelper.getDrawable("/res/drawable/dianjin_uninstalled_press.png"));
            // uninstalled_normal
            installBackground.addState(new int[] {},
                    ResourceHelper.getDrawable("/res/drawable/dianjin_uninstalled_normal.png"));

            viewHolder.actionButton.setBackgroundDrawable(installBackground);
            // Set explicitly because a reused row may have been disabled while it showed an
            // installed app.
            viewHolder.actionButton.setEnabled(true);
        }

        // 设置图标
        viewHolder.iconView.setImageDrawable(ResourceHelper.getDrawable("/res/drawable/dianjin_logo.png"));
        if (viewHolder.imageLoader != null && info.getIconUrl() != null) {
            // Only reused holders call cancelTask before loading, since a fresh holder's loader
            // has not been used yet.
            if (viewHolder.recycled) {
                viewHolder.imageLoader.cancelTask();
            }
            viewHolder.imageLoader.load(info.getName(), viewHolder.iconView, info.getIconUrl());
        }
        return view;
    }

    /**
     * Called by the activity and AppListListener after they compute loadedCount; the caller must
     * also call notifyDataSetChanged for the list to redraw.
     */
    public void setCount(final int countNumber) {
        itemCount = countNumber;
    }
}
