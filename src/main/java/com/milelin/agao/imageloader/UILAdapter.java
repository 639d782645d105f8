/*
 * Implements the adapter on Universal Image Loader. Each operation gets the ImageLoader singleton
 * through getImageLoader, which initialises it with one configuration cached in a static field and
 * built from the first Context passed in. Each ImageLoadOption is mapped to DisplayImageOptions
 * and, for loads without a view, to an ImageSize. A null option leaves the configured default
 * display options in effect.
 */
package com.milelin.agao.imageloader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.milelin.agao.PreDefineImageViewAware;

public class UILAdapter extends AbsImageLoaderAdapter{

	
	/**
	 * Shared by every adapter instance; destroyLocalConfig clears it so the next
	 * createDefaultImageLoader call builds a new configuration.
	 */
	static ImageLoaderConfiguration localconfig;
	
	public static ImageLoaderConfiguration getLocalConfig(){
		return localconfig;
	}
	
	public static void destroyLocalConfig(){
		localconfig=null;
	}
	
	public static ImageLoaderConfiguration createDefaultImageLoader(Context ctx) {
		if(localconfig!=null){
			return localconfig;
		}
		// Defaults turn on disk and memory caching, honour EXIF orientation, decode to RGB_565 at
		// two bytes per pixel, and scale exactly to the target size.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheOnDisk(true)
				.cacheInMemory(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.build();
		// 524288000 bytes is a 500 MiB disk cache; three threads load images in parallel.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(ctx)
				.defaultDisplayImageOptions(defaultOptions)
				.threadPoolSize(3)
				.diskCacheSize(524288000)
				.writeDebugLogs()
				.build();
		localconfig=config;
		return config;
	}

	/**
	 * Runs on every operation, so after the first call init receives the same cached configuration
	 * each time.
	 */
	public static ImageLoader getImageLoader(Context ctx) {
		ImageLoaderConfiguration config = createDefaultImageLoader(ctx);
		ImageLoader loader = ImageLoader.getInstance();
		loader.init(config);
		return loader;
	}

	/**
	 * Starts from a new builder, not from the configured defaults. loadOriginImage forces scale
	 * type NONE; otherwise any positive dimension selects EXACTLY. A non-zero placeholder is shown
	 * while loading, on failure and for an empty URI.
	 */
	public static DisplayImageOptions getDisplayOptions(ImageLoadOption option){
		if(option==null){
			return null;
		}
		DisplayImageOptions.Builder builder=new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565);
		if(option.cornerRadius>0){
			builder.displayer(new RoundedBitmapDisplayer(option.cornerRadius));
		}
		if(option.loadOriginImage){
			builder.imageScaleType(ImageScaleType.NONE);
		}else{
			if(option.dstwidth>0||option.dstheight>0){
				builder.imageScaleType(ImageScaleType.EXACTLY);
			}
		}
		if(option.placeholderResid!=0){
			builder.showImageForEmptyUri(option.placeholderResid);//for empty uri
			builder.showImageOnLoading(option.placeholderResid);//for onloading
			builder.showImageOnFail(option.placeholderResid);//for onfail
		}
		return builder.build();
	}
	
	
	/**
	 * Null when there is no option or neither side is positive; one positive side is enough, e.g.
	 * 200 and 0 gives ImageSize(200, 0).
	 */
	public static ImageSize getImageSize(ImageLoadOption option){
		return (option==null||(option.dstwidth<=0&&option.dstheight<=0))?null:new ImageSize(option.dstwidth, option.dstheight);
	}
	
	@Override
	public void displayImage(Activity activity,View imgView, String url,ImageLoadOption option) {
		// Views that are not ImageView instances are ignored without any callback.
		if(imgView instanceof ImageView){
			ImageView iv=(ImageView)imgView;
			ImageLoader loader=getImageLoader(activity);
			DisplayImageOptions options=getDisplayOptions(option);
			// Clears the old bitmap first, so a reused view shows no earlier image while the new
			// one loads.
			iv.setImageBitmap(null);
			// The fixed-size PreDefineImageViewAware is used only when both sides are positive;
			// otherwise the loader works on the ImageView directly.
			if(option!=null&&option.dstwidth>0&&option.dstheight>0){
				PreDefineImageViewAware aware=new PreDefineImageViewAware(iv,option.dstwidth,option.dstheight);
				loader.displayImage(url, aware, options);
			}else{
				loader.displayImage(url, iv, options);
			}
		}
	}

	@Override
	public void loadImage(Activity activity,String url, final ImageLoadAdapterListener listener,ImageLoadOption option) {
		ImageLoader loader=getImageLoader(activity);
		DisplayImageOptions options=getDisplayOptions(option);
		loader.loadImage(url, getImageSize(option), options, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
			}

			// The library's FailReason is reduced to its toString text for the listener.
			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				if(listener!=null){
					listener.onLoadingFailed(imageUri, view, failReason.toString());
				}
			}

			// Cancellation is reported as a failure with the reason Canceled, so callers handle
			// just two callbacks.
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				if(listener!=null){
					listener.onLoadingFailed(imageUri, view, "Canceled");
				}
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				if(listener!=null){
					listener.onLoadingComplete(imageUri, view, loadedImage);
				}
			}
		});
	}

	/**
	 * Fetches and caches the image with no listener; loadImage accepts the null because every
	 * callback checks it.
	 */
	@Override
	public void preLoadImage(Activity activity,String url, ImageLoadOption option) {
		loadImage(activity, url, null, option);
	}

	@Override
	public void removeFromMemCache(Activity activity,String url) {
		ImageLoader loader=getImageLoader(activity);
		MemoryCacheUtils.removeFromCache(url, loader.getMemoryCache());
	}
	
	@Override
	public void removeFromDiskCache(Activity activity,String url) {
		ImageLoader loader=getImageLoader(activity);
		DiskCacheUtils.removeFromCache(url, loader.getDiskCache());
	}

	/**
	 * Clears the disk cache only; this call leaves memory-cached bitmaps alone.
	 */
	@Override
	public void clearCache(Activity activity) {
		ImageLoader loader=getImageLoader(activity);
		loader.clearDiskCache();
	}

	@Override
	public void setListViewScrollListener(Activity activity,AbsListView listview) {
		ImageLoader loader=getImageLoader(activity);
		// false and true keep loading during normal scrolling and pause it only while the list
		// flings, replacing any scroll listener the list already had.
		PauseOnScrollListener listener=new PauseOnScrollListener(loader,false,true);
		listview.setOnScrollListener(listener);
	}

}
