/*
 * Builds a horizontal bar of image-editing category items, each an icon above a label, and reports
 * taps to a listener by index. imgResIds and textReses are read with the same index, so they must
 * stay equal in length and order. A tap selects the tapped item and its direct children, deselects
 * all others, then calls the listener if one is set.
 */
package com.milelin.agao.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milelin.agao.R;

public class ImageEditRootCatFrag extends Fragment implements View.OnClickListener {
    int[] imgResIds = new int[] {
            R.drawable.imgedit_bg,
            R.drawable.imgedit_kk,
            R.drawable.imgedit_person,
            R.drawable.imgedit_text,
            R.drawable.imgedit_pic
    };
    String[] textReses = new String[] {
            "背景",
            "框框",
            "人物",
            "文字",
            "贴纸",
    };

    View rootView;
    LinearLayout linearContainer;
    /**
     * The index passed is the item's 0-based position in imgResIds and textReses.
     */
    public static interface ImageRootCatItemClickListener {
        public void onclickImageRootCatItem(int index);
    }

    ImageRootCatItemClickListener imageRootCatListener;
    public void setImageRootCatItemClickListener(ImageRootCatItemClickListener l) {
        this.imageRootCatListener = l;
    }

    /**
     * The bar is built once and kept in rootView, so the items and their selection survive view
     * recreation.
     */
    @SuppressLint("InflateParams") @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (this.rootView == null) {
            View layout = inflater.inflate(R.layout.imageedit_rootcatbar, null);
            linearContainer = (LinearLayout) layout.findViewById(R.id.imageedit_root_container);
            addContainerContent();
            rootView = layout;
        }
        return rootView;
    }

    @SuppressLint("InflateParams")
    void addContainerContent() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // WRAP_CONTENT width with weight 1 splits the bar's spare width equally among the items.
        // One params object is shared by all of them.
        LinearLayout.LayoutParams rootCntParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        rootCntParams.weight = 1.0f;
        for (int i = 0; i < imgResIds.length; i++) {
            View one = inflater.inflate(R.layout.img_text_vertical_item, null);
            // Reusing the layout id as the view id marks these views for onClick. The tag holds
            // the item's array index.
            one.setId(R.layout.img_text_vertical_item);
            one.setTag(i);
            one.setOnClickListener(this);
            ImageView imgView = (ImageView) one.findViewById(R.id.img_text_vertical_iv);
            TextView textView = (TextView) one.findViewById(R.id.img_text_vertical_tv);
            imgView.setImageResource(imgResIds[i]);
            textView.setText(textReses[i]);
            linearContainer.addView(one, rootCntParams);
        }
    }

    /**
     * Can be called without a tap, and then the listener is not notified. An index outside 0 to 4,
     * for example -1, deselects every item.
     */
    public void setItemSelect(int index) {
        for (int i = 0; i < linearContainer.getChildCount(); i++) {
            ViewGroup item = (ViewGroup) linearContainer.getChildAt(i);
            boolean selected = (i == index);
            item.setSelected(selected);
            for (int j = 0; j < item.getChildCount(); j++) {
                View child = item.getChildAt(j);
                child.setSelected(selected);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks from views without the item id are ignored.
        if (view.getId() == R.layout.img_text_vertical_item) {
            int index = (Integer) view.getTag();
            setItemSelect(index);
            if (imageRootCatListener != null)
                imageRootCatListener.onclickImageRootCatItem(index);
        }
    }
}
