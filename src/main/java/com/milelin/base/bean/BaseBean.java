package com.milelin.base.bean;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * 所有接口返回数据的基类。服务器的每个回复在顶层都带 success（1 为成功）和 tip（提示信息）。
 * No field initializers here: AbsJsonBean parses inside its constructor, so an initializer would
 * overwrite the parsed value.
 */
public class BaseBean extends AbsJsonBean {
	@JsonColumn
	public int success;
	@JsonColumn
	public String tip;

	public BaseBean(String json) {
		super(json);
	}

	public boolean isResultSuccess() {
		return success == 1;
	}

	public String getShowTip() {
		if (TextUtils.isEmpty(tip)) {
			return "网络连接失败,请重试";
		}
		return tip;
	}

	/**
	 * Writes the class name on the first line and the JSON on the second into the app's private
	 * file, so loadFromFile can rebuild the same class.
	 */
	public void saveToFile(Context context, String filename) {
		try {
			OutputStreamWriter w = new OutputStreamWriter(context.openFileOutput(filename,
					Context.MODE_PRIVATE), "UTF-8");
			w.write(getClass().getName() + "\n" + toString());
			w.close();
		} catch (Exception e) {
			Log.e("BaseBean", "saveToFile " + filename, e);
		}
	}

	/**
	 * Null when the file is missing or cannot be read back.
	 */
	public static BaseBean loadFromFile(Context context, String filename) {
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(
					context.openFileInput(filename), "UTF-8"));
			String cls = r.readLine();
			String json = r.readLine();
			r.close();
			return (BaseBean) Class.forName(cls).getDeclaredConstructor(String.class)
					.newInstance(json);
		} catch (Exception e) {
			Log.e("BaseBean", "loadFromFile " + filename, e);
			return null;
		}
	}
}
