/*
 * Binds a list of Sucai items into toolbar tiles, styling each tile by its kind. Download items
 * get the tint background and a fixed download icon, and others get itemColorResId with their
 * thumbnail. Items that need downloading show both mark views. Callers set resList, itemColorResId
 * and resSelPos directly; resSelPos marks the selected tile and the bordered "border" item.
 */
package com.milelin.agao;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.milelin.agao.beans.Sucai;
import com.milelin.base.AbsViewHolderAdapter;

import java.util.List;

public class ImgEditResAdapter extends AbsViewHolderAdapter
{

    /**
     * A null list gives a count of zero.
     */
    public List<Sucai> resList;
    
    public int itemColorResId;
    
    /**
     * Index of the selected tile, used both for setSelected and for the blue border on "border"
     * items.
     */
    public int resSelPos = 0;
    
    
    
    public ImgEditResAdapter(Context context){
        super(context,R.layout.imgedit_toolbaritem);
    }
    
    @Override
    public int getCount()
    {
        return resList != null ? resList.size() : 0;
    }

    @Override
    public ViewHolder generateViewHolder(View convertView)
    {
        ImgEditResViewHolder holder = new ImgEditResViewHolder();
        holder.bgLayout = convertView.findViewById(R.id.imgeidt_img_bg_item);
        holder.imgView = (ImageView)convertView.findViewById(R.id.imgedit_toolbaritem_iv);
        holder.markView = convertView.findViewById(R.id.imgedit_toolbaritem_mark);
        holder.recommMarkView = convertView.findViewById(R.id.imgedit_toolbaritem_recomm_mark);
        return holder;
    }

    @Override
    public void setViewHolder(int position, View convertView, ViewHolder viewHolder,boolean iscreate)
    {
        Sucai sucai = resList.get(position);
        ImgEditResViewHolder holder = (ImgEditResViewHolder)viewHolder;
        
        if(sucai.isDownloadItem())
        {
            holder.bgLayout.setBackgroundResource(R.color.app_tint_color);
        }
        else
        {
            // Zero means the caller set no color, so dark gray becomes the stored default.
            if(itemColorResId == 0)
            {
                itemColorResId = R.color.dark_gray_color;
            }
            holder.bgLayout.setBackgroundResource(itemColorResId);
        }
        //推荐标志
        if(sucai.needDownload())
        {
            holder.markView.setVisibility(View.VISIBLE);
            holder.recommMarkView.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.markView.setVisibility(View.GONE);
            holder.recommMarkView.setVisibility(View.GONE);
        }
        //当前选中的边框背景样式
        if("border".equals(sucai.sucaitype))
        {
            // Only items of type "border" have their background set here, blue when selected and
            // cleared otherwise.
            if(position == resSelPos)
            {
                convertView.setBackgroundResource(R.drawable.blue_border_bg);
            }
            else
            {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    convertView.setBackground(null);
                }
                else
                {
                    convertView.setBackgroundDrawable(null);
                }
            }
        }
        //无边框按钮显示背景色
        if(sucai.isRemoveBorderItem())
        {
            // White behind a stretched image marks the remove-border item.
            holder.imgView.setBackgroundColor(Color.parseColor("#ffffff"));
            holder.imgView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        else
        {
            holder.imgView.setBackgroundDrawable(null);
            holder.imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        //显示图标或者设置
        if(sucai.isDownloadItem())
        {
            holder.imgView.setImageResource(R.drawable.download_item_icon);
        }
        else
        {
            // The cast requires the adapter's context to be an Activity; any other context throws
            // ClassCastException here.
            sucai.setImageViewThumbImage(holder.imgView,(Activity)mContext,3);
        }
        // The selected state lets state-list drawables in the item layout reflect resSelPos.
        convertView.setSelected(position==resSelPos);
    }

    public static class ImgEditResViewHolder extends ViewHolder
    {
        public View bgLayout;
         
        public ImageView imgView;        
        
        public View markView;       
      
        public View recommMarkView;
    }
    
    
}
