// Stand-in for Umeng update check (com.umeng.update.UmengUpdateAgent), an online service that is
// not reachable here: it finds no update, so nothing is shown.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
	public static void update(Context context) {}
}
