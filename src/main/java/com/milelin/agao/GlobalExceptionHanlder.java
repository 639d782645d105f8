/*
 * Sends each uncaught exception to logcat, appends its time, thread name and stack trace to
 * crash.log, then hands it to the handler that was the default before register ran.
 * uncaughtException reads the context that register stores, so register must run before any crash.
 */
package com.milelin.agao;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * 全局异常捕获：未捕获的异常写入私有目录的 crash.log，再交给系统原来的处理器（结束进程）。
 * register is called from every activity's onCreate; it installs the handler once.
 */
public class GlobalExceptionHanlder implements Thread.UncaughtExceptionHandler {

	private static final GlobalExceptionHanlder instance = new GlobalExceptionHanlder();

	private Thread.UncaughtExceptionHandler defaultHandler;
	private Context context;

	public static GlobalExceptionHanlder getInstance() {
		return instance;
	}

	public void register(Context context) {
		this.context = context.getApplicationContext();
		// Without this check, a second register call would save this instance as defaultHandler,
		// and uncaughtException would then call itself without end.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("GlobalExceptionHanlder", "uncaught exception in " + thread.getName(), ex);
		try {
			// The true argument opens the file in append mode, so each crash adds to the log
			// rather than replacing it.
			PrintWriter pw = new PrintWriter(new FileWriter(new File(context.getFilesDir(), "crash.log"), true));
			pw.println(new Date() + " " + thread.getName());
			ex.printStackTrace(pw);
			pw.close();
		} catch (Exception e) {
			Log.e("GlobalExceptionHanlder", "write crash.log failed", e);
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			ex.printStackTrace();
		}
	}
}
