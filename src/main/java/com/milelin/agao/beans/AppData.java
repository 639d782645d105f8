/*
 * Holds app-wide state built from a JSON string passed to BaseBean: the user, page version, web
 * cache timestamp and push flag, all marked JsonColumn, plus a cache size held only in memory. The
 * login check and launch getters read from user with null guards. savePrefs stores the bean's text
 * form in the default shared preferences, and logout calls it after clearing the session.
 */
package com.milelin.agao.beans;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.milelin.base.bean.BaseBean;
import com.milelin.base.bean.JsonColumn;

public class AppData extends BaseBean{
	@JsonColumn
	public WsUser user;
	@JsonColumn
	public String pageversion;
	@JsonColumn
	public long lastTimeUpdateWebPageCache;
	@JsonColumn
	public boolean disablePush;
	/**
	 * 本地数据，不序列化
	 * 可用缓存目录大小
	 */
	public String cachesize;
	public AppData(String json) {
		super(json);
	}
	public boolean isUserLogin(){
		if(user==null){
			return false;
		}else{
			return user.isLogin();
		}
	}
	public void logout(Context context) {
		if (user != null) {
			user.session = null;
			savePrefs(context);
		}
	}
	public String getLaunchImageUrl(){
		return user!=null?user.launchimg:null;
	}
	public String getLaunchLink(){
		return user!=null?user.launchlink:null;
	}
	public String getLaunchTitle(){
		// Falls back to a fixed title when there is no user or launchtitle is empty.
		return user!=null&&!TextUtils.isEmpty(user.launchtitle)?user.launchtitle:"活动详情";
	}
	public void savePrefs(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = prefs.edit();
		// Stores toString() under a fixed key; commit writes synchronously.
		ed.putString("SharePreferenceKey_Appdata", toString());
		ed.commit();
	}
}
