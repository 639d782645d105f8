/*
 * Material record for a text sticker: the text and its box corners are JSON columns, and the
 * constructor tags it with the text-sticker special type.
 */
package com.milelin.agao.bubble;

import com.milelin.agao.beans.Sucai;
import com.milelin.base.bean.JsonColumn;

public class TextStickerSucai extends Sucai {
	@JsonColumn
	public String text; // 文字
	@JsonColumn
	public int left; // 文字左上角x坐标
	@JsonColumn
	public int top; // 文字左上角y坐标
	@JsonColumn
	public int right; // 文字右下角x坐标
	@JsonColumn
	public int bottom; // 文字右下角y坐标

	public TextStickerSucai(String path) {
		super(path);
		specialType = SpecialTypeTextSticker;

	}

}
