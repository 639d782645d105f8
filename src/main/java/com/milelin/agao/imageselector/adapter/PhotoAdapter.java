package com.milelin.agao.imageselector.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.milelin.agao.R;
import com.milelin.agao.imageloader.AbsImageLoaderAdapter;
import com.milelin.agao.imageselector.model.PhotoModel;
import com.milelin.base.AbsViewHolderAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter whose position 0 is the camera cell when setData asks for one; photo i is then
 * shown at position i + 1, otherwise at position i.
 */
public class PhotoAdapter extends AbsViewHolderAdapter {

    // 单选
    public static final int MODE_SINGLE = 0;
    // 多选
    public static final int MODE_MULTI = 1;

    //选择类型
    private int mode;

    public static final int TYPE_CAMERA = 0;
    public static final int TYPE_NORMAL = 1;

    private List<PhotoModel> photoModels = new ArrayList<>();

    private boolean hasCamera = true; // 是否显示相机

    private int mItemSize; // 单个图片展示的区域尺寸

    public PhotoAdapter(Context context,int mode, int width) {
        super(context, R.layout.item_photo);
        this.mode = mode;
        mItemSize = width;
    }

    class PhotoViewHolder extends ViewHolder {

        // 照片
        private ImageView ivPhoto;
        // 选中状态
        private ImageView ivCheck;
        // 相机
        private View camere;
        //Mask
        private View mask;
    }

    @Override
    public ViewHolder generateViewHolder(View view) {
        PhotoViewHolder holder = new PhotoViewHolder();
        holder.ivPhoto = (ImageView) view.findViewById(R.id.photo);
        holder.ivCheck = (ImageView) view.findViewById(R.id.check);
        holder.camere = view.findViewById(R.id.camera);
        holder.mask = view.findViewById(R.id.mask);
        return holder;
    }

    @Override
    public PhotoModel getItem(int position) {
        // TYPE_CAMERA is 0, so the camera cell yields null. With it, other positions shift back by
        // one, e.g. position 3 returns photoModels.get(2).
        return hasCamera && position == TYPE_CAMERA ? null : photoModels.get(position - (hasCamera ? 1 : 0));
    }

    @Override
    public void setViewHolder(int position, View convertView, ViewHolder viewHolder, boolean iscreate) {
        PhotoViewHolder holder = (PhotoViewHolder) viewHolder;
        if (hasCamera && position == TYPE_CAMERA) {
            holder.camere.setVisibility(View.VISIBLE);
        } else {
            PhotoModel photoModel = photoModels.get(position - (hasCamera ? 1 : 0));
            //利用加载框架设置图片和裁剪图片
            holder.ivPhoto.setImageBitmap(null);

            // The cast requires an Activity as the adapter's context.
            AbsImageLoaderAdapter adapter = AbsImageLoaderAdapter.createLoaderAdapter((Activity)mContext);
            adapter.displayImage((Activity)mContext, holder.ivPhoto, AbsImageLoaderAdapter.fileWrap(photoModel.getPath()), 4);
            //判断单选多选
            if (mode == MODE_SINGLE) {
                holder.ivCheck.setVisibility(View.GONE);
            } else if (mode == MODE_MULTI) {
                holder.ivCheck.setVisibility(View.VISIBLE);
            }
            //设置是否选中
            holder.ivCheck.setSelected(photoModel.isChecked());

            if(photoModel.isChecked()){
                holder.mask.setVisibility(View.VISIBLE);
            }else {
                holder.mask.setVisibility(View.GONE);
            }

            // Cells are reused between camera and photo positions, so the camera view is hidden
            // explicitly.
            holder.camere.setVisibility(View.GONE);
        }
    }

    public void setData(List<PhotoModel> photoModels,boolean hasCamera){
        this.photoModels = photoModels;
        this.hasCamera = hasCamera;
        notifyDataSetChanged();
    }

    public int getMode() {
        return mode;
    }

    @Override
    public int getCount() {
        // One extra cell for the camera when shown. A null list gives an empty grid, and an empty
        // list gives only the camera cell, if any.
        return photoModels == null ? 0 : photoModels.size() + (hasCamera ? 1 : 0);
    }

}
