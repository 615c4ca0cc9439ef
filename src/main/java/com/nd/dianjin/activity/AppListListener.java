/*
 * Handles the reply to a page request sent by OfferAppActivity.loadNextPage, and writes the result
 * straight into that activity's count fields, adapter, footer and more button.
 */
package com.nd.dianjin.activity;

import android.view.View;
import android.widget.Toast;

import com.nd.dianjin.webservice.WebServiceListener;

// 监听类，获取网络接口返回结果，处理显示
final class AppListListener extends WebServiceListener {
    private OfferAppActivity activity;

    AppListListener(final OfferAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResponse(final int state, final Object result) {
        Integer number = (Integer) result;
        if (state == 0) {
            OfferAppActivity.totalCount = number;
            // Advances by one page of 10, capped at the total. With 20 loaded and a total of 25
            // this gives 25, which also removes the footer below.
            activity.loadedCount = activity.loadedCount + 10 > OfferAppActivity.totalCount ? OfferAppActivity.totalCount
                    : activity.loadedCount + 10;
            activity.listAppAdapter.setCount(activity.loadedCount);
            activity.listAppAdapter.notifyDataSetChanged();
            activity.moreButton.setText("查看更多");
            // 已全部加载时移除底部的加载更多
            if (activity.loadedCount == OfferAppActivity.totalCount) {
                activity.listView.removeFooterView(activity.footerView);
            }
            // 显示“查看更多”
            if (activity.moreButton != null) {
                activity.moreButton.setVisibility(View.VISIBLE);
            }
        } else if (state == -1) {
            Toast.makeText(activity, "网络可能有问题,请检查网络", Toast.LENGTH_SHORT).show();
        }
        // Re-enabled whatever the state, so a failed or unrecognised reply still lets the user tap
        // again.
        activity.moreButton.setEnabled(true);
    }

}
