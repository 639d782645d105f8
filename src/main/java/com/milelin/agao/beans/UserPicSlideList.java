/*
 * Holds a list of UserPic items and a list of SliderBean items as @JsonColumn fields, with the
 * JSON string handed to BaseBean.
 */
package com.milelin.agao.beans;

import com.milelin.base.bean.BaseBean;
import com.milelin.base.bean.JsonColumn;

import java.util.ArrayList;

public class UserPicSlideList extends BaseBean {
	
	@JsonColumn
	public ArrayList<UserPic> pics;
	
	@JsonColumn
	public ArrayList<SliderBean> sliders;
	
	public UserPicSlideList(String jsonStr) {
		super(jsonStr);
	}

}
