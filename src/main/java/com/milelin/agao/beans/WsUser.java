/*
 * Describes one user as @JsonColumn fields taken from the JSON string passed to BaseBean. Small
 * helpers read the login state, the first-registration flag and the gender icon from those fields.
 */
package com.milelin.agao.beans;

import android.text.TextUtils;

import com.milelin.agao.R;
import com.milelin.base.bean.BaseBean;
import com.milelin.base.bean.JsonColumn;

public class WsUser extends BaseBean {
	
	/**
	 * Gender codes compared with the gender field; getGenderResId treats any other value as
	 * unknown.
	 */
	public static final int Gender_Unknow = 0;
	public static final int Gender_Woman = 1;
	public static final int Gender_Man = 2;

	@JsonColumn
	public String uuid;
	
	@JsonColumn
	public String head_pic;
	
	@JsonColumn
	public String nickname;
	
	@JsonColumn
	public String name;
	
	@JsonColumn
	public String desc;
	
	@JsonColumn
	public String email;
	
	@JsonColumn
	public int piccount;
	
	@JsonColumn
	public int followcount;
	
	@JsonColumn
	public int fanscount;
	
	@JsonColumn
	public int favorcount;
	
	@JsonColumn
	public String session;
	
	@JsonColumn
	public int userstate;
	
	@JsonColumn
	public String phone;
	
	@JsonColumn
	public int gender;
	
	@JsonColumn
	public String launchimg;
	
	@JsonColumn
	public String launchlink;
	
	@JsonColumn
	public String launchtitle;
	
	@JsonColumn
	public int istpnew;
	
	@JsonColumn
	public String password;
	
	/**
	 * 是否已登录
	 * */
	public boolean isLogin() {
		// Counts as logged in when session is neither null nor empty.
		return !TextUtils.isEmpty(session);
	}
	
	/**
	 * 是否为首次注册
	 * */
	public boolean isTpJustCreated() {
		// Only the value 1 means newly created; the default 0 or any other value gives false.
		return istpnew==1;
	}
	
	/**
	 * 获取与性别对应的资源图标id
	 * */
	public int getGenderResId() {
		// Example: gender 2 gives hp_gender_man, while 0, 3 or any other unlisted value falls
		// through to hp_gender_unknow.
		return gender==WsUser.Gender_Woman?R.drawable.hp_gender_woman:gender==WsUser.Gender_Man?R.drawable.hp_gender_man:R.drawable.hp_gender_unknow;
	}

	public WsUser(String jsonStr) {
		super(jsonStr);
	}
	
}
