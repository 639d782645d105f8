/*
 * Uses the shared item-selection screen for items of type "shape". The base class lists the items
 * and handles selection. This class sets the title and, for a chosen item, records a download
 * count and opens BianshenActivity with the item's data and the head image path when there is one.
 * It also reports resume, pause and load-more clicks to the analytics library.
 */
package com.milelin.agao;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.umeng.analytics.MobclickAgent;
import com.milelin.agao.beans.Sucai;

public class ShapeSucaiSelectActivity extends AbsSucaiSelectActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleFrag.titleTextView.setText("试衣");
    }

    @Override
    protected String getSucaiType() {
        // The base class uses this type string to decide which items the list holds.
        return "shape";
    }

    @Override
    protected void gotoNextPage(Sucai sucaiItem) {
        // The count is recorded before the next screen opens, on every selection, including
        // repeated picks of the same item.
        AgaoHelper.addSucaiDownloadCount(this, sucaiItem.uuid);
        Intent intent = new Intent();
        sucaiItem.settoIntent(intent);
        intent.setClass(this, BianshenActivity.class);
        // headpath belongs to the base class and may be null. In that case the bitmap path extra
        // is simply left out.
        if (headpath != null)
            intent.putExtra("IntentParam_BitmapPath", headpath);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The analytics onResume and onPause calls are paired with the activity's lifecycle so
        // session time is measured.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


    @Override
    protected void onLoadMoreBtClick() {
        super.onLoadMoreBtClick();
        // Recorded after the base class has handled the load-more click.
        MobclickAgent.onEvent(this, "newevent_shapelist_morebt");
    }
}
