/*
 * Holds a resolution ratio, a face gender using the two constants below, and two image scale
 * factors, built from a JSON string.
 */
package com.milelin.base.bean;

public class EditConfigureBean extends BaseBean {

	public static final int ShowFaceGender_Man = 1;

	public static final int ShowFaceGender_Woman = 0;

	// 分辨率
	public int resolutionRatio;
	// 试剂展示上脸的性别
	public int faceGender;
	// 头发美妆图尺寸系数
	public float facehairscale;
	// 脸部美妆图尺寸系数
	public float faceheadscale;

	public EditConfigureBean(String jstr) {
		super(jstr);
	}
}
