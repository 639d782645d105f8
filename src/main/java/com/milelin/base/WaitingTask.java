package com.milelin.base;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * 后台任务，执行期间显示等待框（needshowprogress 为 false 时不显示）。
 * All tasks and showWait share one wait dialog: showing a new one closes the previous one.
 */
public abstract class WaitingTask<R> extends AsyncTask<Integer, Integer, R> {

	static Dialog waitDialog;

	protected Context context;
	protected String message;
	public boolean needshowprogress = true;

	public WaitingTask(Context context) {
		this(context, "正在处理，请稍候..");
	}

	public WaitingTask(Context context, String message) {
		this.context = context;
		this.message = message;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (needshowprogress) {
			showWait(context, message);
		}
	}

	@Override
	protected void onPostExecute(R result) {
		super.onPostExecute(result);
		if (needshowprogress) {
			closeDialog();
		}
	}

	public static Dialog showWait(Context context, String message) {
		closeDialog();
		ProgressDialog dlg = new ProgressDialog(context);
		dlg.setMessage(message);
		dlg.show();
		waitDialog = dlg;
		return dlg;
	}

	public static void closeDialog() {
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
		waitDialog = null;
	}

	/**
	 * Called when an activity is destroyed, so the shared dialog does not leak its window.
	 */
	public static void onDestroy() {
		closeDialog();
	}
}
