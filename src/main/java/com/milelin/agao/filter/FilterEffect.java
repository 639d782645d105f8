/*
 * Immutable value holding one filter choice: its display title, filter type, an int degree and the
 * drawable resource id that FilterAdapter shows as the preview.
 */
package com.milelin.agao.filter;

public class FilterEffect {
    private GPUImageFilterTools.FilterType type;
    private int degree;
    private String title;
    private int resId;

    public FilterEffect(String title, GPUImageFilterTools.FilterType type, int degree, int resId) {
        this.type = type;
        this.degree = degree;
        this.title = title;
        this.resId = resId;
    }

    public GPUImageFilterTools.FilterType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public int getDegree() {
        return degree;
    }

    public int getResId() {
        return this.resId;
    }
}
