/*
 * Bean built from a JSON string, carrying one WsUser and a list of UserPic entries, both marked
 * JsonColumn.
 */
package com.milelin.agao.beans;

import com.milelin.base.bean.BaseBean;
import com.milelin.base.bean.JsonColumn;

import java.util.ArrayList;

public class HomepageBean extends BaseBean{
	@JsonColumn
	public WsUser user;
	@JsonColumn
	public ArrayList<UserPic> pics;

	public HomepageBean(String json) {
		super(json);
	}
}
