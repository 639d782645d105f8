/*
 * Backs a list of photo albums, with one row per album showing a cover image, the album name, a
 * count followed by a string resource, and a check mark on at most one selected row. SetData swaps
 * in a new album list and clears the selection, and select moves the selection; both then trigger
 * a redraw. getView inflates a row or reuses a recycled one, finds its AlbumItem holder through
 * the view tag, and binds that position's album into it.
 */
package com.milelin.agao.imageselector.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.milelin.agao.R;
import com.milelin.agao.imageloader.AbsImageLoaderAdapter;
import com.milelin.agao.imageselector.model.AlbumModel;
import com.milelin.base.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends BaseAdapter{

    private Context mContext;
    private LayoutInflater mInflater;
    private List<AlbumModel> albums = new ArrayList<>();
    /**
     * -1 means no album is selected, so no position matches it in getView and no check mark is
     * shown.
     */
    private int selectedIndex = -1;
    private int mItemSize;

    /**
     * 构造函数
     */
    public AlbumAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItemSize = DisplayUtil.dip2px(mContext, 60);
    }

    /**
     * 设置图片数据源
     */
    public void SetData(List<AlbumModel> albums) {
        this.albums = albums;
        // The old index pointed into the previous list, so it is cleared rather than left pointing
        // at an unrelated album.
        selectedIndex = -1;
        notifyDataSetChanged();
    }

    /**
     * 选择相册
     */
    public void select(int position) {
        // Selecting the current album again returns early and skips a needless redraw.
        if (position == selectedIndex) {
            return;
        }
        if (position >= 0 || position < albums.size()) {
            selectedIndex = position;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return albums.size();
    }

    @Override
    public Object getItem(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order and change whenever SetData
        // replaces the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlbumItem item;
        // A fresh row gets a new AlbumItem, which stores itself as the view's tag; a recycled row
        // gets its holder back from that tag, so the view lookups run once per inflated row.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_album, parent, false);
            item = new AlbumItem(convertView);
        } else {
            item = (AlbumItem) convertView.getTag();
        }
        item.bindData(albums.get(position), position == selectedIndex);
        return convertView;
    }

    public class AlbumItem {

        // 封面
        private ImageView ivCover;
        // 选中状态
        private ImageView ivCheck;
        // 相簿名字
        private TextView tvName;
        // 照片数量
        private TextView tvCount;

        public AlbumItem(View view) {
            ivCover = (ImageView) view.findViewById(R.id.cover);
            ivCheck = (ImageView) view.findViewById(R.id.check);
            tvName = (TextView) view.findViewById(R.id.name);
            tvCount = (TextView) view.findViewById(R.id.count);
            // getView relies on this tag to recover the holder when the row is recycled.
            view.setTag(this);
        }

        public void bindData(AlbumModel albumModel, boolean isSelected) {
            /*封面*/
            String path = albumModel.getCover();
            // With a null or empty cover path no image is loaded, so a recycled row keeps whatever
            // cover it showed before.
            if (!TextUtils.isEmpty(path)) {
                if (ivCover.getWidth() < 0) {
                    if (ivCover.getContext() instanceof Activity) {
                        Activity activity = (Activity) ivCover.getContext();
                        int widthPixels = DisplayUtil.getDisplayWidthPixels(activity) / 4;
                    }
                }
                AbsImageLoaderAdapter loaderAdapter = AbsImageLoaderAdapter.createLoaderAdapter((Activity) mContext);
                loaderAdapter.displayImage((Activity) mContext, ivCover, AbsImageLoaderAdapter.fileWrap(path), 2);

            }

            /*相簿名*/
            tvName.setText(albumModel.getName());
            /*相簿数量*/
            tvCount.setText(albumModel.getCount() + AlbumAdapter.this.mContext.getResources()
                    .getString(R.string.zhang));

            // The check mark is set both ways on every bind because recycled rows keep their
            // previous visibility.
            ivCheck.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        }
    }
}
