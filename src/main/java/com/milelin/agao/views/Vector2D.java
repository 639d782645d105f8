/*
 * A mutable float pair. set and add change it in place, getLength gives its magnitude, and
 * getSignedAngleBetween measures the turn from one vector to another.
 */
package com.milelin.agao.views;

/**
 * 二维向量，供 ZoomImageView 的触摸平移、缩放、旋转使用
 */
public class Vector2D {

	private float x;
	private float y;

	/**
	 * The default constructor leaves both components at 0.
	 */
	public Vector2D() {
	}

	public Vector2D(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * 就地相加，返回自身
	 */
	public Vector2D add(Vector2D other) {
		x += other.getX();
		y += other.getY();
		return this;
	}

	public float getLength() {
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * b 相对 a 转过的角度（弧度），落在 (-PI, PI]。屏幕坐标 y 向下，正值为顺时针。
	 */
	public static float getSignedAngleBetween(Vector2D a, Vector2D b) {
		// Each atan2 lies in (-PI, PI], so the difference can approach ±2PI, and one shift of 2PI
		// brings it back into range. For example, a at 170° and b at -170° give -340°, which
		// becomes 20°.
		double angle = Math.atan2(b.getY(), b.getX()) - Math.atan2(a.getY(), a.getX());
		if (angle > Math.PI) {
			angle -= 2 * Math.PI;
		} else if (angle <= -Math.PI) {
			angle += 2 * Math.PI;
		}
		return (float) angle;
	}
}
