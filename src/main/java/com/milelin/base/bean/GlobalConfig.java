package com.milelin.base.bean;

import android.content.Context;

/**
 * Configuration bean stored under one fixed file name; saving and loading go through BaseBean's
 * file methods, and loading casts the result to GlobalConfig.
 */
public class GlobalConfig extends BaseBean {

	public GlobalConfig(String jstr) {
		super(jstr);
	}

	public static final String GlobalConfigFilename = "globalconfig.raw";

	public void saveToFile(Context context) {
		saveToFile(context, GlobalConfigFilename);
	}

	public static GlobalConfig loadFromFile(Context context) {
		return (GlobalConfig) BaseBean.loadFromFile(context,
				GlobalConfigFilename);
	}
}
