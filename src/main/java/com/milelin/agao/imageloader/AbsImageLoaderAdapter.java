/*
 * Declares the image operations the app calls, keeping callers apart from the backing library; the
 * factory always returns a UILAdapter. Convenience overloads pass a null option, or derive one
 * from a column count, and then delegate to the abstract methods.
 */
package com.milelin.agao.imageloader;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;

public abstract  class AbsImageLoaderAdapter {

	public static AbsImageLoaderAdapter createLoaderAdapter(Activity activity){
		return new UILAdapter();
	}
	
	public abstract void displayImage(Activity activity,View imgView, String url,ImageLoadOption option);
	
	public void displayImage(Activity activity,View imgView, String url){
		displayImage(activity, imgView, url , null);
	}
	
	public abstract void loadImage(Activity activity,String url,ImageLoadAdapterListener listener,ImageLoadOption option);
	
	public void loadImage(Activity activity,String url,ImageLoadAdapterListener listener){
		loadImage(activity, url, listener, null);
	}
	
	/**
	 * Sizes a square target as screen width over screenColumns, e.g. 1080 pixels and 3 columns
	 * give 360x360.
	 */
	public void displayImage(Activity activity,View imgView, String url,int screenColumns){
		ImageLoadOption op=ImageLoadOption.option(activity, screenColumns);
		displayImage(activity, imgView, url, op);
	}
	
	public abstract void preLoadImage(Activity activity,String url,ImageLoadOption option);
	
	public abstract void removeFromMemCache(Activity activity,String url);
	
	public abstract void removeFromDiskCache(Activity activity,String url);
	
	public abstract void clearCache(Activity activity);	
	
	public abstract void setListViewScrollListener(Activity activity,AbsListView listview);
	
	public static String fileWrap(String filepath){
		return TextUtils.isEmpty(filepath)?null:"file://"+filepath;
	}
}
