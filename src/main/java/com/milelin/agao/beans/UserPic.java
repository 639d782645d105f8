/*
 * Holds a user picture: author, URLs, state and counts, and whether the viewer favored it.
 */
package com.milelin.agao.beans;

import android.text.TextUtils;

import com.milelin.base.bean.BaseBean;
import com.milelin.base.bean.JsonColumn;

public class UserPic extends BaseBean{
	
	@JsonColumn
	public String name;
	@JsonColumn
	public String recommand;
	@JsonColumn
	public String ctime;
	@JsonColumn
	public String uuid;
	@JsonColumn
	public String uhead;
	@JsonColumn
	public String uname;
	@JsonColumn
	public String tags;
	@JsonColumn
	public String picfrom;
	@JsonColumn
	public int picstate;
	@JsonColumn
	public String picurl;
	@JsonColumn
	public String thumburl;
	@JsonColumn
	public int viewcount;
	@JsonColumn
	public int favorcount;
	@JsonColumn
	public int commentcount;
	@JsonColumn
	public int favored;
	public UserPic(String str){
		super(str);
	}
	/**
	 * Falls back to a fixed name when uname is null or empty.
	 */
	public String getUsername() {
		if(TextUtils.isEmpty(uname)) return "佚名";
		return uname;
	}
	/**
	 * Only the value 1 counts as favored; 0 or any other number does not.
	 */
	public boolean isFavored() {
		return favored == 1;
		
	}
}
