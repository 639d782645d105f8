/*
 * Keeps an album's values fixed from construction onward. There are no setters, so showing changed
 * album data needs a new instance.
 */
package com.milelin.agao.imageselector.model;

/**
 * 相册：名字、封面图片路径和照片数。
 */
public class AlbumModel {

    private String name;
    private String cover;
    private int count;

    public AlbumModel(String name, String cover, int count) {
        this.name = name;
        this.cover = cover;
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public String getCover() {
        return cover;
    }

    public int getCount() {
        return count;
    }
}
