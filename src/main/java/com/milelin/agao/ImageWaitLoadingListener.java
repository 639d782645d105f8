/*
 * Ties a modal, non-cancelable wait dialog to an image load: it opens the dialog when loading
 * starts and closes it on completion, failure or cancellation. Failure and cancellation also show
 * a toast. With no message given, a default text is stored on first start.
 */
package com.milelin.agao;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.milelin.base.WaitingTask;
import com.milelin.base.WsUtil;

public abstract class ImageWaitLoadingListener implements ImageLoadingListener
{   
    String message;
    
    private Context context;
    
    public ImageWaitLoadingListener(Context context)
    {
        this.context = context;
    }
    
    public ImageWaitLoadingListener(Context context,String message)
    {
        this.context = context;
        this.message = message;
    }
    
    @Override
    public void onLoadingStarted(String imageUri, View view)
    {
        // The default text is stored in the field, so it is kept for later starts too.
        if(message == null)
        {
            message = "正在处理，请稍候..";
        }
        WaitingTask.showWait(context, message).setCancelable(false);
       
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
    {
        WaitingTask.closeDialog();
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason)
    {
        WaitingTask.closeDialog();
        WsUtil.toastUser(context, "图片加载失败");
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view)
    {
        WaitingTask.closeDialog();
        WsUtil.toastUser(context, "已取消");
        
    }

}
