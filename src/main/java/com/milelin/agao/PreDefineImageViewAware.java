/*
 * Lets the image loader size its work for an ImageView from numbers the caller chooses. The loader
 * reads the target size through getWidth and getHeight, so fixed values still work before the view
 * has been laid out.
 */
package com.milelin.agao;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

// Reports a fixed, predefined size instead of the wrapped view's size
public class PreDefineImageViewAware extends ImageViewAware {
    /**
     * Width and height given to the constructor. They are returned unchanged whatever size the
     * wrapped view has.
     */
    protected int predefinew;
    protected int predefineh;

    public PreDefineImageViewAware(ImageView imageView, int w, int h) {
        super(imageView);
        predefinew = w;
        predefineh = h;
    }


    @Override
    public int getWidth() {
        return predefinew;
    }

    @Override
    public int getHeight() {
        return predefineh;
    }

}
