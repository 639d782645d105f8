/*
 * The path is fixed at construction, but the checked flag can be flipped through setChecked, so
 * one instance follows the selector's changes.
 */
package com.milelin.agao.imageselector.model;

/**
 * 图片选择器中的一张照片：路径和是否选中。
 */
public class PhotoModel {

    private String path;
    private boolean checked;

    public PhotoModel(String path, boolean checked) {
        this.path = path;
        this.checked = checked;
    }

    public String getPath() {
        return path;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
