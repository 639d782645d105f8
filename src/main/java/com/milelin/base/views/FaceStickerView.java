/*
 * A StickerView that also manages one current face sticker, tracked in faceItem. setFaceSucai
 * loads a Sucai image asynchronously behind a waiting dialog, builds a FaceStickerItem that cannot
 * rotate, and installs it through setFaceStickerItem. Installing recycles and removes the previous
 * face item from bank, stores the new one under a fresh key and clears the selection. The two
 * JustHair methods switch which group is editable: face items or every other item.
 */
package com.milelin.base.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import com.milelin.agao.beans.Sucai;
import com.milelin.agao.imageloader.ImageLoadAdapterListener;
import com.milelin.base.WaitingTask;
import com.milelin.base.WsUtil;

import java.util.Iterator;
import java.util.Set;

public class FaceStickerView extends StickerView{

	public FaceStickerView(Context context) {
		super(context);
	}
	public FaceStickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public FaceStickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
		
	@Override
	public StickerItem addBitImage(Bitmap addBit, boolean judgebypixel) {
		StickerItem item = super.addBitImage(addBit,judgebypixel);
		// Each newly added bitmap sticker is reported to the listener as selected.
		if (listener != null) listener.onStitckerItemSelect(item, this);
		return item;
	}
	
	FaceStickerItem faceItem;
	/**
	 * Finds the face item by identity, recycles it and removes its entry; the loop stops right
	 * after the removal, since the map has changed under its key iterator.
	 */
	void removeFaceItem(){
		Set<Integer> keys = bank.keySet();
		Iterator<Integer> it = keys.iterator();
		while(it.hasNext()){
			Integer key = it.next();
			StickerItem item = bank.get(key);
			if (item == faceItem){
				faceItem.recycle();
				bank.remove(key);
				break;
			}
		}
	}
	
	public void setFaceStickerItem(FaceStickerItem item){
		removeFaceItem();
		// The pre-increment takes the next key from the same counter used for other stickers.
		int key = ++imageCount;
		bank.put(key, item);
		faceItem = item;
		// The current item is deselected so its help tool stops drawing; the face item is reported
		// to the listener without becoming currentItem.
		if (currentItem != null) currentItem.isDrawHelpTool = false;
		currentItem = null;
		if (listener != null) listener.onStitckerItemSelect(item, this);
		invalidate();
	}
	public void setFaceSucai(final Sucai sucai,final float scale){
		WaitingTask.showWait(getContext(), "正在加载..");
		// The cast requires the view's Context to be an Activity; both callbacks close the waiting
		// dialog.
		sucai.loadBitmap((Activity)getContext(), new ImageLoadAdapterListener(){
			@Override
			public void onLoadingFailed(String url, View view, String reason) {
				WaitingTask.closeDialog();
				WsUtil.toastUser(FaceStickerView.this.getContext(), "图片加载失败");
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				WaitingTask.closeDialog();
				// A null bitmap on success only closes the dialog, and no item is added.
				if (loadedImage != null){
					FaceStickerItem item = new FaceStickerItem(FaceStickerView.this.getContext());
					item.initWithScale(loadedImage, FaceStickerView.this, sucai, scale);
					item.setCanRotate(false);
					setFaceStickerItem(item);
				}
			}
		});
	}
	public FaceStickerItem getFaceStitckerItem(){
		return faceItem;
	}
	
	/**
	 * Deselects the current item, unlocks size and position for face items only, locks all others,
	 * then redraws.
	 */
	public void setJustHairEditable() {
		if (currentItem!=null) currentItem.isDrawHelpTool = false;
		currentItem = null;
		Set<Integer> keyset = bank.keySet();
		for(Iterator<Integer> it=keyset.iterator();it.hasNext();){
			Integer key = it.next();
			StickerItem item = bank.get(key);
			if (item instanceof FaceStickerItem){
				item.setSizePositionEditable(true);
			}else{
				item.setSizePositionEditable(false);
			}
		}		
		invalidate();
	}
	/**
	 * The reverse of setJustHairEditable, without deselecting or redrawing.
	 */
	public void setJustHairNotEditable(){
		Set<Integer> keyset = bank.keySet();
		for(Iterator<Integer> it=keyset.iterator();it.hasNext();){
			Integer key = it.next();
			StickerItem item = bank.get(key);
			if (item instanceof FaceStickerItem){
				item.setSizePositionEditable(false);
			}else{
				item.setSizePositionEditable(true);
			}
		}		
	}
	@Override
	public void recycleAllStickerItems(){
		super.recycleAllStickerItems();
		// The face item is recycled separately from the super call.
		if (faceItem != null){
			faceItem.recycle();
		}
	}
	
}
