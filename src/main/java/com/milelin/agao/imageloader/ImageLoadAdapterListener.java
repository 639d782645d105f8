/*
 * Callback pair for one image load; failure also covers cancellation and carries a text reason.
 */
package com.milelin.agao.imageloader;

import android.graphics.Bitmap;
import android.view.View;

public interface ImageLoadAdapterListener {

	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) ;
	public void  onLoadingFailed(String imageUri, View view, String reason);
}
