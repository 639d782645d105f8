package com.milelin.base.views;

/**
 * Told of each change a StickerItem makes to itself, with the same delta, so another item can
 * follow it.
 */
public interface StickerItemChangeListener {
	void itemUpdateByScale(float dscale);
	void itemUpdatePos(float dx, float dy);
	void itemUpdateByAngle(float dangle);
}
