// Stand-in for Umeng analytics (com.umeng.analytics.MobclickAgent), an online statistics service
// that is not reachable here. Every call is accepted and nothing is recorded or sent.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void onResume(Context context) {}

	public static void onPause(Context context) {}

	public static void onEvent(Context context, String eventId) {}

	public static void onEvent(Context context, String eventId, String label) {}

	public static void setCatchUncaughtExceptions(boolean enable) {}
}
