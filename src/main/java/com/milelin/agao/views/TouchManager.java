/*
 * update turns each MotionEvent into a fresh array of finger positions, packed into the first
 * slots, and keeps the previous array for deltas. getPressCount, moveDelta, getVector and
 * getPreviousVector read these arrays. They reflect an event only after update has run for it.
 */
package com.milelin.agao.views;

import android.view.MotionEvent;

/**
 * 记录最多 maxPointers 个手指的当前与上一次位置。按下或抬起手指时上一次位置与当前位置相同，
 * 所以手指数变化的那一刻位移为 0，图片不会跳动。
 */
public class TouchManager {

	private final int maxPointers;
	private Vector2D[] points;
	private Vector2D[] previousPoints;

	public TouchManager(int maxPointers) {
		this.maxPointers = maxPointers;
		points = new Vector2D[maxPointers];
		previousPoints = new Vector2D[maxPointers];
	}

	public void update(MotionEvent event) {
		int action = event.getActionMasked();
		// The array is new on every event; slots past the number of fingers stay null.
		Vector2D[] current = new Vector2D[maxPointers];
		// After UP or CANCEL, every slot is null, so getPressCount returns 0.
		if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
			// 抬起中的手指不再计入
			int lifted = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
			int count = 0;
			for (int i = 0; i < event.getPointerCount() && count < maxPointers; i++) {
				if (i != lifted) {
					current[count++] = new Vector2D(event.getX(i), event.getY(i));
				}
			}
		}
		boolean moving = action == MotionEvent.ACTION_MOVE;
		for (int i = 0; i < maxPointers; i++) {
			// Even during MOVE, a slot that was empty before starts with its previous position
			// equal to the current one.
			previousPoints[i] = (moving && points[i] != null) ? points[i] : current[i];
		}
		points = current;
	}

	public int getPressCount() {
		int count = 0;
		for (Vector2D p : points) {
			if (p != null) {
				count++;
			}
		}
		return count;
	}

	public Vector2D moveDelta(int index) {
		// An empty slot gives a zero vector rather than throwing.
		if (points[index] == null) {
			return new Vector2D();
		}
		return new Vector2D(points[index].getX() - previousPoints[index].getX(),
				points[index].getY() - previousPoints[index].getY());
	}

	/**
	 * 从手指 a 指向手指 b 的向量
	 */
	public Vector2D getVector(int a, int b) {
		// If either slot is empty, this throws a NullPointerException, so callers check
		// getPressCount first.
		return new Vector2D(points[b].getX() - points[a].getX(), points[b].getY() - points[a].getY());
	}

	public Vector2D getPreviousVector(int a, int b) {
		return new Vector2D(previousPoints[b].getX() - previousPoints[a].getX(),
				previousPoints[b].getY() - previousPoints[a].getY());
	}
}
